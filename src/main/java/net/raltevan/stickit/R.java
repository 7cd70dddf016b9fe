package net.raltevan.stickit;

public final class R {
   private R() {
   }

   public static final class array {
      public static int trim_default = 2130903040;

      private array() {
      }
   }

   public static final class color {
      public static int brand = 2131099681;
      public static int brand_dark = 2131099682;
      public static int check_a = 2131099697;
      public static int check_b = 2131099698;
      public static int icon_bg = 2131099747;

      private color() {
      }
   }

   public static final class drawable {
      public static int checker = 2131230849;
      public static int checker_tile = 2131230850;
      public static int ic_help = 2131230865;
      public static int ic_launcher_fg = 2131230867;
      public static int where_tray = 2131230952;

      private drawable() {
      }
   }

   public static final class id {
      public static int big = 2131296341;
      public static int buttons = 2131296346;
      public static int count = 2131296372;
      public static int decoChips = 2131296381;
      public static int effectsBox = 2131296410;
      public static int empty = 2131296413;
      public static int fab = 2131296422;
      public static int fitFill = 2131296430;
      public static int fitGroup = 2131296431;
      public static int fitWhole = 2131296434;
      public static int fromFiles = 2131296441;
      public static int grid = 2131296448;
      public static int help = 2131296452;
      public static int hint = 2131296455;
      public static int list = 2131296482;
      public static int motionChips = 2131296519;
      public static int name = 2131296545;
      public static int preview = 2131296594;
      public static int progress = 2131296595;
      public static int save = 2131296609;
      public static int status = 2131296661;
      public static int toolbar = 2131296701;
      public static int trim = 2131296716;
      public static int trimBox = 2131296717;
      public static int trimLabel = 2131296718;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_create = 2131492892;
      public static int activity_main = 2131492893;
      public static int button_add = 2131492894;
      public static int button_tonal = 2131492895;
      public static int chip_choice = 2131492896;
      public static int dialog_sticker = 2131492913;
      public static int dialog_where = 2131492914;
      public static int item_pack = 2131492917;
      public static int item_thumb = 2131492918;

      private layout() {
      }
   }

   public static final class menu {
      public static int main = 2131623936;

      private menu() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131689472;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131820572;
      public static int create_title = 2131820591;
      public static int empty = 2131820592;
      public static int fit_fill = 2131820598;
      public static int fit_whole = 2131820599;
      public static int from_files = 2131820600;
      public static int new_sticker = 2131820704;
      public static int save = 2131820710;
      public static int share_label = 2131820715;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_Stickit = 2131886708;

      private style() {
      }
   }
}
