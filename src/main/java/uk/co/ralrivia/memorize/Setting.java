package uk.co.ralrivia.memorize;

/**
 * Class that holds the information for a single setting. This is used for view creation in the
 * settings activity.
 *
 */
public class Setting {
    /** holds a reference to setting name. */
    private String name;
    /** holds a reference to the default value of the setting. */
    private Object defaultVal;
    /** holds a reference to the layout type. */
    private int layoutId;
    /** holds a reference to the id of the setting. */
    private String id;

    /**
     * Constructor that takes in the name, default value and Layout type and sets them.
     *
     * @param id id of the setting used to uniquely identify, makes retrieving the setting easier
     * @param name name of the setting
     * @param defaultVal default value of the setting
     * @param layoutId layout type of the setting value
     */
    Setting(final String id,
            final String name,
            final Object defaultVal,
            final int layoutId) {
        // id doubles as the SharedPreferences key that SettingsAdapter reads and writes.
        this.id = id;
        this.name = name;
        // the runtime type must suit the layout. Checkbox rows cast it to boolean; dialog rows use
        // an int colour or a font string.
        this.defaultVal = defaultVal;
        // SettingsAdapter chooses the row layout and its behaviour by comparing against this id.
        this.layoutId = layoutId;
    }

    /**
     * simply gets the name of the setting.
     *
     * @return name of the setting.
     */
    public String getName() {
        return this.name;
    }

    /**
     * simply gets the default value for th setting.
     *
     * @return default value for the setting.
     */
    public Object getDefaultVal() {
        return this.defaultVal;
    }

    /**
     * simply gets the layoutId of the setting.
     *
     * @return layoutId of the setting.
     */
    public int getLayoutId() {
        return this.layoutId;
    }

    /**
     * simply gets the id of the setting.
     *
     * @return id of the setting.
     */
    public String getId() {
        return this.id;
    }
}
