package cn.solnero.base.ui;

/**
 * What BaseActivity shows in its toolbar: the title, and the navigation icon (0 for none).
 */
public class ToolbarConfig {
    private String title;
    private int navButton;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNavButton() {
        return navButton;
    }

    public void setNavButton(int navButton) {
        this.navButton = navButton;
    }
}
