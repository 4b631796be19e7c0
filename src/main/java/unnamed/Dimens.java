/*
 * Groups named int constants in a nested holder class with no behaviour. Code elsewhere refers to
 * the values by field name, not by number.
 */
package unnamed;

public final class Dimens
{
    /**
     * Each field is a static final int set from a literal, so Java copies the value into any code
     * that reads it at compile time. Changing a number here only takes effect in classes that are
     * compiled again.
     */
    public static final class DimenIds {
        public static final int browser_actions_context_menu_max_width = 2131099730;
        public static final int browser_actions_context_menu_min_padding = 2131099731;
        public static final int compat_button_inset_horizontal_material = 2131099759;
        public static final int compat_button_inset_vertical_material = 2131099760;
        public static final int compat_button_padding_horizontal_material = 2131099761;
        public static final int compat_button_padding_vertical_material = 2131099762;
        public static final int compat_control_corner_material = 2131099763;
        public static final int notification_action_icon_size = 2131099904;
        public static final int notification_action_text_size = 2131099905;
        public static final int notification_big_circle_margin = 2131099906;
        public static final int notification_content_margin_start = 2131099907;
        public static final int notification_large_icon_height = 2131099908;
        public static final int notification_large_icon_width = 2131099909;
        public static final int notification_main_column_padding_top = 2131099910;
        public static final int notification_media_narrow_margin = 2131099911;
        public static final int notification_right_icon_size = 2131099912;
        public static final int notification_right_side_padding_top = 2131099913;
        public static final int notification_small_icon_background_padding = 2131099914;
        public static final int notification_small_icon_size_as_large = 2131099915;
        public static final int notification_subtext_size = 2131099916;
        public static final int notification_top_pad = 2131099917;
        public static final int notification_top_pad_large_text = 2131099918;
        

        
        /**
         * The nested class has a public no-argument constructor, but an instance adds nothing,
         * since every field is static.
         */
        public DimenIds(){}
    }
}
