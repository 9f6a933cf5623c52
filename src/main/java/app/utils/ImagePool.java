/*
 * Lazily creates one shared cache of JavaFX images loaded from the classpath resources folder.
 * Natural-size images are keyed by file name and scaled copies by file name plus width and height,
 * so repeated requests return the same Image object. clear empties the cache so later requests
 * load again, and a 1x1 image is kept for callers that want a minimal placeholder.
 */
package app.utils;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * <h1>Images pool</h1>
 * <p>
 *     Caches images loaded from the resources folder, keyed by file name (and requested size).
 * </p>
 */
public class ImagePool {

    //Singleton instance
    private static ImagePool instance;

    //Images pool
    private HashMap<String,Image> pool;
    //Tiny 1x1 placeholder image
    private Image lowMemoryImage;

    private ImagePool() {

        pool = new HashMap<>();
        lowMemoryImage = new Image("/resources/white_pixel.png", 1, 1, false, false);
    }

    /**
     * Builds the single instance on first use, checking again inside the lock so that concurrent
     * first calls create only one pool.
     */
    public static ImagePool get() {

        if (instance == null) {
            synchronized (ImagePool.class) {
                if (instance == null) {
                    instance = new ImagePool();
                }
            }
        }
        return instance;
    }

    public Image getImage(String filename) {

        // The bare file name is the key, so the first load decides what every later call for that
        // name receives.
        Image result = pool.get(filename);
        if (result == null) {
            //Create it...
            result = new Image("/resources/" + filename);
            pool.put(filename, result);
        }
        return result;
    }

    public Image getImage(String filename, int w, int h) {

        // The size is folded into the key, so for example icon.png at 32x32 becomes
        // "icon.png_32_32.png", and each size of one file is cached separately.
        String name = filename + "_" + w + "_" + h +".png";
        Image result = pool.get(name);
        if (result == null) {
            //Create it...
            result = new Image("/resources/" + filename, w, h, true, true);
            pool.put(name, result);
        }

        return result;
    }

    public void clear() {

        pool.forEach((k, v) -> {v = null;});
        // This only drops the cache's references; Image objects already handed out stay usable.
        pool.clear();
    }

    public Image getLowMemoryImage() {

        return lowMemoryImage;
    }
}
