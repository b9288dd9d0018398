package de.lorletec.common.model;

/**
 * Target size in pixels of an image or video thumb, used to build sized Cloudinary URLs.
 */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
