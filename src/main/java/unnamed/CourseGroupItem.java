package unnamed;

/**
 * One group (tab) of a product or video category in the app configuration: the name shown for it
 * in one language and the category name its products are listed under.
 */
public class CourseGroupItem {
    private String name;
    private String categoryName;

    public CourseGroupItem(String name, String categoryName) {
        this.name = name;
        this.categoryName = categoryName;
    }

    public String getName() {
        return name;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
