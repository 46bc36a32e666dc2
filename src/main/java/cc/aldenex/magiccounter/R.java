package cc.aldenex.magiccounter;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int mtg_black = 2131034978;
        public static int mtg_blue = 2131034979;
        public static int mtg_colorless = 2131034980;
        public static int mtg_green = 2131034981;
        public static int mtg_red = 2131034982;
        public static int mtg_white = 2131034983;
        public static int purple_200 = 2131035049;
        public static int purple_500 = 2131035050;
        public static int purple_700 = 2131035051;
        public static int squiggly_fill_color = 2131035058;
        public static int teal_200 = 2131035065;
        public static int teal_700 = 2131035066;
        public static int white = 2131035069;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_launcher_monochrome = 2131165427;
        public static int mana_circle = 2131165354;
        public static int plus = 2131165416;
        public static int rounded_add_24 = 2131165417;
        public static int rounded_arrow_back_ios_24 = 2131165418;
        public static int rounded_arrow_forward_ios_24 = 2131165419;
        public static int rounded_autorenew_24 = 2131165420;
        public static int rounded_casino_24 = 2131165428;
        public static int rounded_remove_24 = 2131165421;
        public static int rounded_settings_24 = 2131165426;
        public static int squiggly_circle = 2131165422;

        private drawable() {
        }
    }

    public static final class id {
        public static int clearManaButton = 2131231359;
        public static int closeCmdrButton = 2131231330;
        public static int closeDiceButton = 2131231361;
        public static int closeManaButton = 2131230841;
        public static int closeSettingsButton = 2131231346;
        public static int cmdrDecrease = 2131231331;
        public static int cmdrIncrease = 2131231332;
        public static int cmdrP1 = 2131231333;
        public static int cmdrP2 = 2131231334;
        public static int cmdrP3 = 2131231335;
        public static int cmdrP4 = 2131231336;
        public static int cmdrP5 = 2131231350;
        public static int cmdrP6 = 2131231351;
        public static int cmdrP7 = 2131231352;
        public static int cmdrP8 = 2131231353;
        public static int cmdrText = 2131231311;
        public static int counterCountDec = 2131231347;
        public static int counterCountInc = 2131231348;
        public static int counterCountText = 2131231349;
        public static int divider = 2131230880;
        public static int mainRoot = 2131231327;
        public static int manaB = 2131230968;
        public static int manaC = 2131230969;
        public static int manaDecrease = 2131230970;
        public static int manaG = 2131230971;
        public static int manaIncrease = 2131230972;
        public static int manaR = 2131230973;
        public static int manaText = 2131230974;
        public static int manaU = 2131230975;
        public static int manaW = 2131230976;
        public static int p1CmdrButton = 2131231337;
        public static int p1CmdrCard = 2131231338;
        public static int p1CmdrContent = 2131231339;
        public static int p1CmdrPopup = 2131231340;
        public static int p1DiceButton = 2131231362;
        public static int p1DiceCard = 2131231363;
        public static int p1DiceContent = 2131231364;
        public static int p1DicePopup = 2131231365;
        public static int p1HealthContainer = 2131231081;
        public static int p1HealthDecreaseButton = 2131231082;
        public static int p1HealthIncreaseButton = 2131231083;
        public static int p1HealthText = 2131231084;
        public static int p1Label = 2131231328;
        public static int p1ManaButton = 2131231085;
        public static int p1ManaCard = 2131231086;
        public static int p1ManaContent = 2131231087;
        public static int p1ManaPopup = 2131231088;
        public static int p1PoisonDec = 2131231089;
        public static int p1PoisonInc = 2131231090;
        public static int p1PoisonText = 2131231091;
        public static int p1SecondaryControls = 2131231092;
        public static int p2CmdrButton = 2131231341;
        public static int p2CmdrCard = 2131231342;
        public static int p2CmdrContent = 2131231343;
        public static int p2CmdrPopup = 2131231344;
        public static int p2DiceButton = 2131231366;
        public static int p2DiceCard = 2131231367;
        public static int p2DiceContent = 2131231368;
        public static int p2DicePopup = 2131231369;
        public static int p2HealthContainer = 2131231096;
        public static int p2HealthDecreaseButton = 2131231097;
        public static int p2HealthIncreaseButton = 2131231098;
        public static int p2HealthText = 2131231099;
        public static int p2Label = 2131231329;
        public static int p2ManaButton = 2131231100;
        public static int p2ManaCard = 2131231101;
        public static int p2ManaContent = 2131231102;
        public static int p2ManaPopup = 2131231103;
        public static int p2PoisonDec = 2131231104;
        public static int p2PoisonInc = 2131231105;
        public static int p2PoisonText = 2131231106;
        public static int p2SecondaryControls = 2131231107;
        public static int player1Layout = 2131231120;
        public static int player2Layout = 2131231121;
        public static int playerCountDec = 2131231304;
        public static int playerCountInc = 2131231305;
        public static int playerCountText = 2131231306;
        public static int playerLabel = 2131231321;
        public static int resetMatchButton = 2131231276;
        public static int rollD10 = 2131231371;
        public static int rollD12 = 2131231372;
        public static int rollD20 = 2131231373;
        public static int rollD4 = 2131231374;
        public static int rollD6 = 2131231375;
        public static int rollD8 = 2131231376;
        public static int rollResultText = 2131231377;
        public static int settingsButton = 2131231275;
        public static int startingPlayerDec = 2131231354;
        public static int startingPlayerInc = 2131231355;
        public static int startingPlayerLabel = 2131231356;
        public static int startingPlayerLayout = 2131231357;
        public static int startingPlayerText = 2131231358;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int cmdr_counter = 2131427442;
        public static int cmdr_damage_dialog_content = 2131427443;
        public static int dialog_settings = 2131427440;
        public static int dice_menu_content = 2131427444;
        public static int mana_counter = 2131427382;
        public static int mana_pool_dialog_content = 2131427383;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MagicCounter = 2131755627;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
