package org.fb.shadertoy4android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dragonpee_font=0x7f020000;
        public static final int dragonpee_font_small=0x7f020001;
        public static final int fbneon=0x7f020002;
        public static final int rand64=0x7f020003;
        public static final int txtframe=0x7f020004;
        public static final int white=0x7f020005;
    }
    public static final class id {
        public static final int ResNative4th=0x7f07000b;
        public static final int ResNative8th=0x7f07000a;
        public static final int ResNativeFull=0x7f07000d;
        public static final int ResNativeHalf=0x7f07000c;
        public static final int ShaderBrowser=0x7f070001;
        public static final int ShaderID=0x7f070005;
        public static final int ShaderName=0x7f070003;
        public static final int ShaderPreview=0x7f070002;
        public static final int ShadertoyResolution=0x7f070009;
        public static final int UserName=0x7f070004;
        public static final int browseshadersHot=0x7f070011;
        public static final int browseshadersLove=0x7f070010;
        public static final int browseshadersNewest=0x7f07000f;
        public static final int browseshadersPopular=0x7f070012;
        public static final int camback=0x7f070008;
        public static final int camera=0x7f070006;
        public static final int camfront=0x7f070007;
        public static final int mylist=0x7f070000;
        public static final int searchShaders=0x7f070013;
        public static final int shaderbrowser=0x7f07000e;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int shader_browser=0x7f030001;
        public static final int shader_preview_list=0x7f030002;
        public static final int simple_list_item_1=0x7f030003;
    }
    public static final class menu {
        public static final int optionsmenu=0x7f060000;
    }
    public static final class raw {
        public static final int color=0x7f040000;
        public static final int dragonpee_font_geom=0x7f040001;
        public static final int oestex=0x7f040002;
        public static final int replace=0x7f040003;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
