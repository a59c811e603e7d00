package camera;

/**
 * @exclude
 * A Class to replace Android Size of Camera and be platform independent
 */
public class Size2 {
    public int width, height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight(){
        return height;
    }

    public int getWidth(){
        return width;
    }

    /**
     * Equal by width and height only, so List.contains in findClosestSize matches sizes built
     * separately.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size2)) return false;
        if (this == o) return true;
        Size2 size2 = (Size2) o;
        return size2.getWidth() == getWidth() && size2.getHeight() == getHeight();
    }
}
