package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Frame animation read from ani/<name>.bin. A frame is a list of image modules drawn relative to
 * an anchor; an action is a sequence of frame ids, one entry per update. An entry with bit 15 set
 * is a hit entry, where an attack lands.
 */
final class Anim {

    MyImage[] images;
    /** Five shorts per piece: image, transform, module, dx, dy. */
    short[][] frames;
    short[][] actions;
    /** Height of the figure above its anchor. */
    int h;
    int shadowId;

    int actionId;
    /** Position within the current action. */
    int frameIndex;
    /** Passes left to play; 0 plays the action endlessly. */
    int loopCount;
    boolean isPlay;

    private Anim() {
    }

    Anim(String name) {
        load("ani/" + name, 0);
    }

    Anim(String name, int action, int loops) {
        this(name);
        setAction(action, loops);
    }

    /** Character animation id, with variant choosing the palette of every image. */
    static Anim createRoleAnim(int id, int variant) {
        Anim anim = new Anim();
        anim.load("ani/role" + id, variant);
        return anim;
    }

    private void load(String name, int variant) {
        try {
            M.openInputStream(name + ".bin");
            h = M.Dis.read();
            shadowId = M.Dis.read();
            String[] files = new String[M.Dis.read()];
            int[][] modules = new int[files.length][];
            for (int i = 0; i < files.length; i++) {
                files[i] = M.readStr();
                modules[i] = new int[M.Dis.read() << 2];
                for (int j = 0; j < modules[i].length; j++) {
                    modules[i][j] = M.Dis.readShort();
                }
            }
            frames = new short[M.Dis.readUnsignedShort()][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[M.Dis.read() * 5];
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = M.Dis.readShort();
                }
            }
            actions = new short[M.Dis.read()][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new short[M.Dis.read()];
                for (int j = 0; j < actions[i].length; j++) {
                    actions[i][j] = M.Dis.readShort();
                }
            }
            M.closeInputStream();
            // The images reopen the shared stream, so they load after the descriptor is closed.
            images = new MyImage[files.length];
            for (int i = 0; i < files.length; i++) {
                images[i] = new MyImage(MyImage.createImage("ani/" + files[i], variant), modules[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts action a from its first entry; an action that does not exist changes nothing. */
    boolean setAction(int a, int loops) {
        if (a < 0 || a >= actions.length || actions[a].length == 0) {
            return false;
        }
        actionId = a;
        loopCount = loops;
        frameIndex = 0;
        isPlay = true;
        return true;
    }

    boolean setActionCircle(int a) {
        return setAction(a, 0);
    }

    void setActionOnce(int a) {
        setAction(a, 1);
    }

    void setFrame(int i) {
        frameIndex = i;
    }

    /** One entry on; a finished action stays on its last entry. */
    void update() {
        if (isPlay && ++frameIndex >= actions[actionId].length) {
            if (loopCount == 0 || --loopCount > 0) {
                frameIndex = 0;
            } else {
                frameIndex--;
                isPlay = false;
            }
        }
    }

    void paint(int x, int y) {
        paint(x, y, false);
    }

    void paint(int x, int y, boolean mirror) {
        drawFrame(actions[actionId][frameIndex] & 0x7fff, x, y, mirror);
    }

    void paintUpdate(int x, int y) {
        paintUpdate(x, y, false);
    }

    void paintUpdate(int x, int y, boolean mirror) {
        paint(x, y, mirror);
        update();
    }

    void paintUpdateIfPlay(int x, int y) {
        if (isPlay) {
            paintUpdate(x, y);
        }
    }

    void drawFrame(int f, int x, int y) {
        drawFrame(f, x, y, false);
    }

    /** Horizontal flip of each Sprite transform. */
    static final byte[] MIRROR_TRANS = {2, 3, 0, 1, 5, 4, 7, 6};

    private void drawFrame(int f, int x, int y, boolean mirror) {
        short[] frame = frames[f];
        for (int i = 0; i < frame.length; i += 5) {
            MyImage img = images[frame[i]];
            int trans = frame[i + 1];
            int module = frame[i + 2];
            int dx = frame[i + 3];
            if (mirror) {
                dx = -dx - (trans >= 4 ? img.getHeight(module) : img.getWidth(module));
                trans = MIRROR_TRANS[trans];
            }
            img.drawImage(module, x + dx, y + frame[i + 4], 0, trans);
        }
    }

    /** True while the current entry is a hit entry. */
    boolean isHitEntry() {
        return isPlay && actions[actionId][frameIndex] < 0;
    }

    int getAttackCount() {
        return getAttackCount(actionId);
    }

    /** Hit entries in one pass of action a. */
    int getAttackCount(int a) {
        int count = 0;
        for (int i = actions[a].length - 1; i >= 0; i--) {
            if (actions[a][i] < 0) {
                count++;
            }
        }
        return count;
    }

    Image getShadow() {
        return GameEngine.shadowImg[shadowId];
    }

    /** A copy with its own playback that shares the loaded data and images. */
    Anim cloneShared() {
        Anim anim = new Anim();
        anim.images = images;
        anim.frames = frames;
        anim.actions = actions;
        anim.h = h;
        anim.shadowId = shadowId;
        anim.actionId = actionId;
        anim.frameIndex = frameIndex;
        anim.loopCount = loopCount;
        anim.isPlay = isPlay;
        return anim;
    }

    /** Like cloneShared, with images of its own, so fading the copy leaves the original as it is. */
    public Anim clone() {
        Anim anim = cloneShared();
        anim.images = new MyImage[images.length];
        for (int i = 0; i < images.length; i++) {
            anim.images[i] = new MyImage(images[i].image, images[i].modules);
        }
        return anim;
    }

    /** Copies of the same load are equal. */
    public boolean equals(Object o) {
        return o instanceof Anim && ((Anim) o).frames == frames;
    }
}
