/*
 * Holds picker settings that are fixed at build time. PickerConfigBuilder collects them through
 * chained setters, and build hands the builder to the private constructor, which copies each value
 * through the builder's static accessors. A built config does not change when the builder is
 * changed later, so one builder can yield several configs.
 */
package imagegen.model;

import a3.z_2;

public final class PickerConfig {
    public final boolean multiSelect;
    public final int maxCount;
    public final int minCount;
    public final boolean allowCamera;
    public final int columns;
    public final z_2 filter;
    public final boolean showPreview;

    private PickerConfig(PickerConfigBuilder builder) {
        this.multiSelect = PickerConfigBuilder.multiSelectOf(builder);
        this.maxCount = PickerConfigBuilder.maxCountOf(builder);
        this.minCount = PickerConfigBuilder.minCountOf(builder);
        this.allowCamera = PickerConfigBuilder.allowCameraOf(builder);
        this.columns = PickerConfigBuilder.columnsOf(builder);
        this.filter = PickerConfigBuilder.filterOf(builder);
        this.showPreview = PickerConfigBuilder.showPreviewOf(builder);
    }

    public final boolean getShowPreview() {
        return this.showPreview;
    }

    public boolean getMultiSelect() {
        return this.multiSelect;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getMinCount() {
        return this.minCount;
    }

    public boolean getAllowCamera() {
        return this.allowCamera;
    }

    public int getColumns() {
        return this.columns;
    }

    public z_2 getFilter() {
        return this.filter;
    }

    /**
     * The fields are public and can also be set directly; build reads whatever they hold at that
     * moment.
     */
    public static final class PickerConfigBuilder {
        public boolean multiSelect;
        public int maxCount;
        public int minCount;
        public boolean allowCamera;
        public int columns;
        /**
         * Not set in the constructor, so it is null until setFilter is called.
         */
        public z_2 filter;
        public boolean showPreview;

        /**
         * Defaults: single select, maxCount -1, minCount 0, no camera, one column, no preview.
         */
        public PickerConfigBuilder() {
            this.multiSelect = false;
            this.maxCount = -1;
            this.minCount = 0;
            this.allowCamera = false;
            this.columns = 1;
            this.showPreview = false;
        }

        /**
         * Each setter returns this, e.g. new
         * PickerConfigBuilder().setMultiSelect(true).setMaxCount(5).build() yields multiSelect
         * true, maxCount 5 and the other defaults.
         */
        public PickerConfigBuilder setAllowCamera(boolean allowCamera) {
            this.allowCamera = allowCamera;
            return this;
        }

        public PickerConfigBuilder setColumns(int columns) {
            this.columns = columns;
            return this;
        }

        public PickerConfigBuilder setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public PickerConfigBuilder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public PickerConfigBuilder setMinCount(int minCount) {
            this.minCount = minCount;
            return this;
        }

        public PickerConfigBuilder setFilter(z_2 filter) {
            this.filter = filter;
            return this;
        }

        public PickerConfigBuilder setShowPreview(boolean showPreview) {
            this.showPreview = showPreview;
            return this;
        }

        public PickerConfig build() {
            return new PickerConfig(this);
        }

        /**
         * Static readers that the PickerConfig constructor uses to copy each field.
         */
        public static final boolean multiSelectOf(PickerConfigBuilder $this) {
            return $this.multiSelect;
        }

        public static final int maxCountOf(PickerConfigBuilder $this) {
            return $this.maxCount;
        }

        public static final int minCountOf(PickerConfigBuilder $this) {
            return $this.minCount;
        }

        public static final boolean allowCameraOf(PickerConfigBuilder $this) {
            return $this.allowCamera;
        }

        public static final int columnsOf(PickerConfigBuilder $this) {
            return $this.columns;
        }

        public static final z_2 filterOf(PickerConfigBuilder $this) {
            return $this.filter;
        }

        public static final boolean showPreviewOf(PickerConfigBuilder $this) {
            return $this.showPreview;
        }
    }
}
