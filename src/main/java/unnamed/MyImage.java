/*
 * Loads images from packed .img resources and cuts them into rectangular modules. Each module is
 * stored as four ints (x, y, width, height) in one flat array, so module id starts at index id*4.
 * Constructors either take a module table or build a uniform grid with createModules, and
 * drawImage(id, ...) then draws one module region through M.g. Loading rebuilds a PNG byte buffer
 * from the stream, splicing in the palette chosen by index. The static helpers derive new images
 * pixel by pixel for alpha fading and nearest-neighbour scaling.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MyImage {
	
	Image image;
	int[] modules;
	
	public MyImage(Image img, int[] modules) {
		image = img;
		this.modules = modules;
	}
	
	/** 生成切割的图片，每四个一组，信息依次是(x, y, width, height) */
	public MyImage(String file_name, int[] modules) {
		image = createImage(file_name);
		this.modules = modules;
	}
	
	/**
	 * Reads the next image from M.Dis without opening a file, so a stream must already be open;
	 * palette 0 is used.
	 */
	public MyImage(int tileW, int tileH) {
		image = createImage();
		createModules(tileW, tileH);
	}
	
	/** 生成小块宽为tileW，高为tileH的切割图片 */
	public MyImage(String file_name, int tileW, int tileH) {
		image = createImage(file_name);
		createModules(tileW, tileH);
	}
	
	/** 生成小块宽为tileW，高为tileH的切割图块 */
	void createModules(int tileW, int tileH) {
		int cols = image.getWidth() / tileW;
		// Length is rows*cols*4; the integer divisions drop partial tiles at the right or bottom
		// edge.
		modules = new int[((image.getHeight() / tileH) * cols) << 2];
		for (int i = modules.length - 4; i >= 0; i -= 4) {
			// Slot i>>2 maps row-major onto the grid: for a 64x32 image with 16x16 tiles, cols is
			// 4, and module 5 (i=20) gets x=16, y=16.
			modules[i + 0] = (i >> 2) % cols * tileW;
			modules[i + 1] = (i >> 2) / cols * tileH;
			modules[i + 2] = tileW;
			modules[i + 3] = tileH;
		}
	}
	
	int getNum() {
		return modules.length >> 2;
	}
	
	int getWidth(int id) {
		return modules[(id << 2) + 2];
	}
	
	int getHeight(int id) {
		return modules[(id << 2) + 3];
	}
	
	void drawImage(int id, int x, int y, int anchor, int transform) {
		// A negative id draws nothing.
		if (id >= 0) {
			id <<= 2;
			M.g.drawRegion(image, modules[id + 0], modules[id + 1], modules[id + 2], modules[id + 3], transform, x, y, anchor);
		}
	}
	
	void transparency(int alpha) {
		image = transparency(image, alpha);
	}
	
	static void drawImage(Image img, int x, int y, int anchor, int transform) {
		if (transform == Sprite.TRANS_NONE) {
			M.g.drawImage(img, x, y, anchor);
		} else {
			M.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}
	}
	
	static void drawImage(Image img, int x, int y, int anchor) {
		M.g.drawImage(img, x, y, anchor);
	}

	/** 生成透明色 */
	static Image transparency(Image img, int alpha) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// Scales a 0-100 percentage to 0-255 and keeps all RGB bits set: 50 gives 127, so the mask
		// is 0x7FFFFFFF.
		alpha = 0x00FFFFFF | (alpha * 0xFF / 100 << 24);
		for (int i = rgb.length - 1; i >= 0; i--) {
			// Pure white pixels, whatever their alpha, become fully transparent; every other pixel
			// has its alpha ANDed with the mask.
			if ((rgb[i] & 0x00FFFFFF) == 0x00FFFFFF) {
				rgb[i] = 0;
			} else {
				rgb[i] &= alpha;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** 生成缩放后的图片 */
	static Image resizeImage(Image src, int dstw, int dsth) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] data = new int[dstw * dsth];
		int[] src_data = new int[w * h];
		src.getRGB(src_data, 0, w, 0, 0, w, h);
		for (int j = dsth - 1; j >= 0; j--) {
			for (int i = dstw - 1; i >= 0; i--) {
				// Nearest-neighbour sampling: with w=100 and dstw=50, destination column 10 reads
				// source column 20.
				data[i + j * dstw] = src_data[i * w / dstw + j * h / dsth * w];
			}
		}
		return Image.createRGBImage(data, dstw, dsth, true);
	}
	
	/**
	 * Expected stream layout: int total PNG size, short palette length, 17 bytes following the
	 * constant prefix, the remaining body, then consecutive palettes. The body is read before the
	 * palette because it comes first in the stream. The palette fills the gap left at offset 33,
	 * and the last 12 bytes come from PNG_CONSTANT.
	 */
	static Image createImage(int palIndex) {
		try {
			int size = M.Dis.readInt();
			byte[] buf = new byte[size];
			
			int palLength = M.Dis.readShort();
			System.arraycopy(PNG_CONSTANT, 0, buf, 0, 16);
			M.Dis.readFully(buf, 16, 17);
			M.Dis.readFully(buf, 33 + palLength, buf.length - 33 - palLength - 12);
			// Skips palIndex whole palettes, so palIndex 2 skips 2*palLength bytes; palettes after
			// the chosen one stay unread.
			M.Dis.skipBytes(palIndex * palLength);
			M.Dis.readFully(buf, 33, palLength);
			System.arraycopy(PNG_CONSTANT, 16, buf, buf.length - 12, 12);
			
			Image img = Image.createImage(buf, 0, buf.length);
			buf = null;
			return img;
		} catch (Exception e) {
			e.printStackTrace();
			// Any read or decode failure prints the trace and yields null.
			return null;
		}
	}

	// 从 file_name.img 读取图片，使用第 palIndex 个调色板
	static Image createImage(String file_name, int palIndex) {
		try {
			M.openInputStream(file_name + ".img");
			Image img = createImage(palIndex);
			// The inner call returns null instead of throwing, so the stream is still closed when
			// loading fails.
			M.closeInputStream();
			return img;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	static Image createImage() {
		return createImage(0);
	}
	
	static Image createImage(String file_name) {
		return createImage(file_name, 0);
	}
	
	final static byte[] PNG_CONSTANT = new byte[] { (byte)0x89, 0x50, 0x4E, 0x47, 0xD, 0xA, 0x1A, 0xA, // header
		0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00, // IHDR
		0x49, 0x45, 0x4E, 0x44, (byte)0xAE, 0x42, 0x60, (byte)0x82 }; // IEND

}
