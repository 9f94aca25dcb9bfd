package net.renrodex.android.unifiedpreference;

public final class R {
    public static final class attr {
        public static final int breadCrumbShortTitle=0x7f010012;
        public static final int breadCrumbTitle=0x7f010011;
        public static final int fragment=0x7f010014;
        public static final int icon=0x7f010013;
        public static final int id=0x7f01000e;
        public static final int preferenceRes=0x7f010015;
        public static final int summary=0x7f010010;
        public static final int title=0x7f01000f;
    }
    public static final class string {
        public static final int ringtone_silent=0x7f0b0070;
    }
    public static final class styleable {
        public static final int[] PreferenceHeader = new int[] { 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015 };
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#breadCrumbShortTitle}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_breadCrumbShortTitle = 4;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#breadCrumbTitle}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_breadCrumbTitle = 3;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#fragment}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_fragment = 6;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#icon}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_icon = 5;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#id}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_id = 0;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#preferenceRes}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_preferenceRes = 7;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#summary}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_summary = 2;
        /**
          <p>This symbol is the offset where the {@link net.renrodex.android.unifiedpreference.R.attr#title}
          attribute's value can be found in the {@link #PreferenceHeader} array.
        */
        public static final int PreferenceHeader_title = 1;
    }
}
