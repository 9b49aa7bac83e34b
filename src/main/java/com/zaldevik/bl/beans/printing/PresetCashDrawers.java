/*
 * Catalog of preset cash drawers: each enum constant pairs a display label with a fixed int array
 * and exposes both through the CashDrawer interface. Each constant builds one ImmutableCashDrawer
 * in its constructor, and each interface method forwards to it, so presets and drawers built
 * elsewhere as ImmutableCashDrawer answer the same three questions the same way. values() returns
 * the constants in declaration order, with USER_DEFINED first, DEFAULT second and the rest mostly
 * grouped by the maker named in the label.
 */
package com.zaldevik.bl.beans.printing;

public enum PresetCashDrawers implements CashDrawer {
    /**
     * The only constant built with the three-argument constructor, and so the only one with a null
     * array and the only one whose userDefined() is true; code reading openCode() from any
     * CashDrawer must allow for that null.
     */
    USER_DEFINED("User-defined", null, true),
    /**
     * Five-value fallback array; many later entries, such as EPSON_M51PD, EPSON_TM_T88,
     * OLIVETTI_PRT_100 and the Posiflex AURA and PP models, repeat exactly these values.
     */
    DEFAULT("Default", new int[]{27, 112, 0, 25, 250}),
    /**
     * Citizen entries use several arrays: a few take one value, most CBM and CT-S entries share
     * one five-value array, and the iDP-3310 to iDP-3551 entries share a two-value array, so array
     * length varies even within one maker.
     */
    CITIZEN_CBM_210("Citizen CBM-210", new int[]{7}),
    CITIZEN_CBM_220("Citizen CBM-220", new int[]{7}),
    CITIZEN_CBM_230("Citizen CBM-230", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_231("Citizen CBM-231", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_232("Citizen CBM-232", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_233("Citizen CBM-233", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_253("Citizen CBM-253", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_262("Citizen CBM-262", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_291("Citizen CBM-291", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CBM_293("Citizen CBM-293", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CT_S300("Citizen CT-S300", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CT_S310("Citizen CT-S310", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_CT_S2000("Citizen CT-S2000", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_IDP_460("Citizen iDP-460", new int[]{7}),
    CITIZEN_IDP_3210("Citizen iDP-3210", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_IDP_3240("Citizen iDP-3240", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_IDP_3310("Citizen iDP-3310", new int[]{7, 27}),
    CITIZEN_IDP_3410("Citizen iDP-3410", new int[]{7, 27}),
    CITIZEN_IDP_3420("Citizen iDP-3420", new int[]{7, 27}),
    CITIZEN_IDP_3421("Citizen iDP-3421", new int[]{7, 27}),
    CITIZEN_IDP_3423("Citizen iDP-3423", new int[]{7, 27}),
    CITIZEN_IDP_3530("Citizen iDP-3530", new int[]{7, 27}),
    CITIZEN_IDP_3535("Citizen iDP-3535", new int[]{7, 27}),
    CITIZEN_IDP_3540("Citizen iDP-3540", new int[]{7, 27}),
    CITIZEN_IDP_3541("Citizen iDP-3541", new int[]{7, 27}),
    CITIZEN_IDP_3545("Citizen iDP-3545", new int[]{7, 27}),
    CITIZEN_IDP_3546("Citizen iDP-3546", new int[]{7, 27}),
    CITIZEN_IDP_3550("Citizen iDP-3550", new int[]{7, 27}),
    CITIZEN_IDP_3551("Citizen iDP-3551", new int[]{7, 27}),
    CITIZEN_CBM_1000("Citizen CBM-1000", new int[]{27, 112, 0, 50, 250}),
    CITIZEN_PPU_231("Citizen PPU-231", new int[]{27, 112, 0, 50, 250}),
    /**
     * All three Axiohm entries share one array that differs from DEFAULT only in its last two
     * values; Fujitsu fp-350 repeats it.
     */
    AXIOHM_A715("Axiohm A715", new int[]{27, 112, 0, 48, 251}),
    AXIOHM_A756("Axiohm A756", new int[]{27, 112, 0, 48, 251}),
    AXIOHM_A794("Axiohm A794", new int[]{27, 112, 0, 48, 251}),
    /**
     * Bixolon entries use three distinct arrays; SRP-275 and SRP-375P repeat the five-value array
     * that Epson TM-T20, Samsung SRP 275 and others also use.
     */
    BIXOLON_SRP_275("Bixolon SRP-275", new int[]{27, 112, 48, 55, 121}),
    BIXOLON_SRP_280("Bixolon SRP-280", new int[]{27, 112, 0, 64, 240}),
    BIXOLON_SRP_350("Bixolon SRP-350", new int[]{27, 112, 0, 50, 250}),
    BIXOLON_SRP_375P("Bixolon SRP-375P", new int[]{27, 112, 48, 55, 121}),
    CODE_SOFT_DP7645III("Code Soft DP7645III", new int[]{27, 112, 48, 55, 121}),
    DELL_T200("Dell T200", new int[]{7}),
    EC_LINE_EC_PM_520("EC-Line EC-PM-520", new int[]{27, 112, 0, 40, 168}),
    /**
     * Each constant gets its own array literal, so two presets with equal values hold separate
     * array objects; compare their codes with Arrays.equals rather than ==.
     */
    EPSON_TM_T20("Epson TM-T20", new int[]{27, 112, 48, 55, 121}),
    EPSON_M51PD("Epson M51PD", new int[]{27, 112, 0, 25, 250}),
    /**
     * One of several four-value arrays, along with the NCR 7167, 7179 and 7197, POS-X EVO-RP1,
     * Star SP500, SP512 and SP2000, and Star Micronics TSP-650, so code that sends these must not
     * assume a fixed length.
     */
    EPSON_TM_T60("Epson TM-T60", new int[]{27, 112, 32, 25}),
    EPSON_TM_L60II("Epson TM-L60II", new int[]{27, 70, 0, 50, 50}),
    EPSON_TM_T70("Epson TM-T70", new int[]{27, 112, 48, 55, 121}),
    EPSON_TM_T81("Epson TM-T81", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_T85("Epson TM-T85", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_T80P("Epson TM-T80P", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_T88("Epson TM-T88", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_T88II("Epson TM-T88II", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_T88IIP("Epson TM-T88IIP", new int[]{27, 112, 48, 55, 121}),
    EPSON_T88III("Epson T88iii", new int[]{27, 112, 0, 25, 250}),
    EPSON_T88IIIP("Epson T88iiiP", new int[]{27, 112, 0, 64, 240}),
    EPSON_TM_88IV("Epson TM-88IV", new int[]{27, 112, 48, 55, 121}),
    EPSON_TM_88V("Epson TM-88V", new int[]{27, 112, 48, 55, 121}),
    EPSON_TM_90("Epson TM-90", new int[]{27, 112, 0, 25, 250}),
    EPSON_M115A("Epson M115A", new int[]{27, 112, 0, 25, 250}),
    EPSON_M129C("Epson M129C", new int[]{27, 112, 0, 64, 240}),
    EPSON_M188A("Epson M188A", new int[]{27, 112, 0, 25, 250}),
    EPSON_M188BM188D("Epson M188BM188D", new int[]{27, 112, 48, 55, 121}),
    EPSON_M192C("Epson M192C", new int[]{27, 112, 0, 64, 240}),
    EPSON_M192H("Epson M192H", new int[]{27, 112, 0, 64, 240}),
    EPSON_T200("Epson T200", new int[]{27, 112, 0, 25, 250}),
    /**
     * The same model is listed twice, told apart only by the suffix in the label, and each entry
     * has its own array; IBM 4610 (1) and (2) follow the same pattern, one with a single value and
     * one with five.
     */
    EPSON_TM_200_1("Epson TM-200 (1)", new int[]{27, 112, 0, 64, 240}),
    EPSON_TM_200_2("Epson TM-200 (2)", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U200B("Epson TM-U200B", new int[]{27, 112, 48, 25, 250}),
    EPSON_TM_U200D("Epson TM-U200D", new int[]{27, 112, 0, 64, 240}),
    EPSON_TM_U210PD("Epson TM-U210PD", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U210D("Epson TM-U210D", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_220("Epson TM-220", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U220("Epson TM-U220", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U220A("Epson TM-U220A", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U220B("Epson TM-U220B", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U220D("Epson TM-U220D", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U220PD("Epson TM-U220PD", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U295("Epson TM-U295", new int[]{27, 112, 48, 55, 121}),
    EPSON_ADP_300("Epson ADP 300", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_300D("Epson TM-300D", new int[]{27, 112, 0, 25, 250}),
    EPSON_LX_300_PLUS("Epson LX-300+", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U300PC("Epson TM-U300PC", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U300PD("Epson TM-U300PD", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U325D("Epson TM-U325D", new int[]{27, 112, 0, 25, 250}),
    EPSON_TM_U375("Epson TM-U375", new int[]{27, 112, 0, 25, 250}),
    EPSON_ECP_500("Epson ECP-500", new int[]{27, 112, 48, 55, 121}),
    EPSON_M665A("Epson M665A", new int[]{27, 112, 48, 55, 121}),
    EPSON_TM_T883P("Epson TM-T883P", new int[]{27, 112, 0, 50, 250}),
    EPSON_TM_U950P("Epson TM-U950P", new int[]{27, 112, 0, 50, 250}),
    /**
     * Differs from DEFAULT only in its second value; Samsung SRP 350 likewise differs from DEFAULT
     * only in its second value.
     */
    EPSON_TM_H5000II("Epson TM-H5000II", new int[]{27, 113, 0, 25, 250}),
    EPSON_TM_H6000("Epson TM-H6000", new int[]{27, 112, 48, 55, 121}),
    EPSON_TM_J7100("Epson TM-J7100", new int[]{27, 112, 48, 55, 121}),
    FUJITSU_FP_350("Fujitsu fp-350", new int[]{27, 112, 0, 48, 251}),
    /**
     * Shares its array with Ithaca 280 and TPG A776A794A798.
     */
    FUJITSU_FP_410("Fujitsu fp-410", new int[]{27, 112, 1, 49, 251}),
    /**
     * HP A799-C40W and TPG A799 share the same array.
     */
    HP_A799_C40W("HP A799-C40W", new int[]{27, 112, 0, 8, 8}),
    IBM_4610_1("IBM 4610 (1)", new int[]{7}),
    IBM_4610_2("IBM 4610 (2)", new int[]{27, 112, 0, 50, 250}),
    IBM_SURE_POS("IBM Sure POS", new int[]{27, 112, 0, 250, 250}),
    ITHACA_PCOS_50("Ithaca PcOS 50", new int[]{27, 112, 0, 25, 250}),
    ITHACA_PCOS_51("Ithaca PcOS 51", new int[]{27, 112, 0, 25, 250}),
    ITHACA_PCOS_52("Ithaca PcOS 52", new int[]{27, 112, 0, 25, 250}),
    ITHACA_POSJET_("Ithaca POSjet ", new int[]{27, 112, 0, 25, 250}),
    /**
     * Ithaca 80 PLUS, SERIES 90, SERIES 94, 150 and POSjet 1000 share a three-value array that Oki
     * OKIPOS 1000 also uses, while the PcOS and other Ithaca entries use five values.
     */
    ITHACA_80_PLUS("Ithaca 80 PLUS", new int[]{27, 120, 1}),
    ITHACA_SERIES_90("Ithaca SERIES 90", new int[]{27, 120, 1}),
    ITHACA_SERIES_94("Ithaca SERIES 94", new int[]{27, 120, 1}),
    ITHACA_150("Ithaca 150", new int[]{27, 120, 1}),
    ITHACA_280("Ithaca 280", new int[]{27, 112, 1, 49, 251}),
    ITHACA_ITHERM_280("Ithaca iTherm 280", new int[]{27, 120, 127, 120, 2}),
    ITHACA_POSJET_1000("Ithaca POSjet 1000", new int[]{27, 120, 1}),
    METAPACE_T1("MetaPace T1", new int[]{27, 112, 48, 55, 121}),
    /**
     * NCR 7167, 7179 and 7197 share a four-value array, while NCR 7223 uses a five-value one that
     * Posiflex CR 4200 repeats.
     */
    NCR_7167("NCR 7167", new int[]{27, 112, 0, 55}),
    NCR_7179("NCR 7179", new int[]{27, 112, 0, 55}),
    NCR_7197("NCR 7197", new int[]{27, 112, 0, 55}),
    NCR_7223("NCR 7223", new int[]{27, 112, 80, 25, 250}),
    NEXA_PX700("NEXA PX700", new int[]{27, 112, 0, 50, 250}),
    OBVIOS_ORP_800("Obvios ORP-800", new int[]{27, 112, 0, 25, 250}),
    OKI_OKIPOS_407("Oki OKIPOS 407", new int[]{7}),
    OKI_OKIPOS_1000("Oki OKIPOS 1000", new int[]{27, 120, 1}),
    OLIVETTI_PRT_100("Olivetti PRT-100", new int[]{27, 112, 0, 25, 250}),
    POS_X_XR_200("POS-X XR-200", new int[]{27, 112, 0, 25, 250}),
    POS_X_XR_500("POS-X XR-500", new int[]{27, 112, 0, 25, 250}),
    POS_X_EVO_RP1("POS-X EVO-RP1", new int[]{27, 112, 0, 25}),
    POSIFLEX_CR_4200("Posiflex CR 4200", new int[]{27, 112, 80, 25, 250}),
    POSIFLEX_AURA_5600("Posiflex AURA 5600", new int[]{27, 112, 0, 25, 250}),
    POSIFLEX_AURA_8000("Posiflex AURA 8000", new int[]{27, 112, 0, 25, 250}),
    POSIFLEX_PP6000("Posiflex PP6000", new int[]{27, 112, 0, 25, 250}),
    POSIFLEX_PP7000("Posiflex PP7000", new int[]{27, 112, 0, 25, 250}),
    POSIFLEX_PP8000("Posiflex PP8000", new int[]{27, 112, 0, 25, 250}),
    /**
     * Samsung entries use six distinct arrays, so close labels such as SRP 350 and SRP 350T, or
     * SRP 270 and SRP 270A, resolve to different values.
     */
    SAMSUNG_STP_131("Samsung STP 131", new int[]{27, 112, 0, 48, 50}),
    SAMSUNG_SRP_220("Samsung SRP 220", new int[]{27, 112, 48, 55, 121}),
    SAMSUNG_SRP_270("Samsung SRP 270", new int[]{27, 112, 0, 25, 250}),
    SAMSUNG_SRP_270A("Samsung SRP 270A", new int[]{27, 112, 0, 64, 240}),
    SAMSUNG_SRP_275("Samsung SRP 275", new int[]{27, 112, 48, 55, 121}),
    SAMSUNG_SRP_275AP("Samsung SRP 275AP", new int[]{27, 112, 48, 55, 121}),
    SAMSUNG_SRP_275C("Samsung SRP 275C", new int[]{27, 112, 48, 55, 121}),
    SAMSUNG_SRP_350("Samsung SRP 350", new int[]{27, 110, 0, 25, 250}),
    SAMSUNG_SRP_350T("Samsung SRP 350T", new int[]{27, 112, 0, 50, 250}),
    SEIKO_RP_B10("Seiko RP-B10", new int[]{27, 112, 0, 50, 250}),
    /**
     * Star TSP 100 takes a single value, SP500, SP512 and SP2000 share a four-value array, and
     * most other Star entries share one of two five-value arrays.
     */
    STAR_TSP_100("Star TSP 100", new int[]{7}),
    STAR_TSP_100IIU("Star TSP 100IIU", new int[]{27, 7, 11, 55, 7}),
    STAR_SP200("Star SP200", new int[]{27, 7, 11, 55, 7}),
    STAR_SP200_2("Star SP200-2", new int[]{27, 7, 11, 55, 7}),
    STAR_SP212("Star SP212", new int[]{27, 7, 11, 55, 7}),
    STAR_TSP200("Star TSP200", new int[]{27, 7, 11, 55, 7}),
    STAR_SP500("Star SP500", new int[]{27, 122, 49, 7}),
    STAR_SP512("Star SP512", new int[]{27, 122, 49, 7}),
    STAR_SP550II("Star SP550II", new int[]{27, 7, 10, 50, 7}),
    STAR_TSP_600("Star TSP-600", new int[]{27, 7, 10, 50, 7}),
    STAR_TSP_650("Star TSP-650", new int[]{727, 7, 10, 50, 727, 7, 11, 55, 7}),
    STAR_TSP_700("Star TSP-700", new int[]{27, 7, 11, 55, 7}),
    STAR_SP2000("Star SP2000", new int[]{27, 122, 49, 7}),
    STAR_MICRONICS_TSP_650("Star Micronics TSP-650", new int[]{27, 112, 0, 48}),
    STAR_MICRONICS_DP_8340FM("Star Micronics dp-8340fm", new int[]{27, 7, 11, 55, 7}),
    /**
     * TEC RKP300, TEC TRST-53, TOSHIBA TEC DRJST-51 and Unisys EF4272 share one array, and TEC
     * TRST-A10 and Toshiba TRST-A10 share another.
     */
    TEC_RKP300("TEC RKP300", new int[]{27, 112, 0, 100, 250}),
    TEC_TRST_A10("TEC TRST-A10", new int[]{27, 112, 48, 55, 121}),
    TEC_TRST_53("TEC TRST-53", new int[]{27, 112, 0, 100, 250}),
    TOSHIBA_TRST_A10("Toshiba TRST-A10", new int[]{27, 112, 48, 55, 121}),
    TOSHIBA_SX2100("Toshiba SX2100", new int[]{27, 112, 32, 55, 255}),
    TOSHIBA_TEC_DRJST_51("TOSHIBA TEC DRJST-51", new int[]{27, 112, 0, 100, 250}),
    TPG_A776A794A798("TPG A776A794A798", new int[]{27, 112, 1, 49, 251}),
    TPG_A799("TPG A799", new int[]{27, 112, 0, 8, 8}),
    TYSSO_PRP076("Tysso PRP076", new int[]{27, 112, 0, 50, 250}),
    UNISYS_EF4272("Unisys EF4272", new int[]{27, 112, 0, 100, 250}),
    WASP_F100WTP_100("WASP F100WTP-100", new int[]{27, 112, 49, 48, 48}),
    /**
     * A preset added with the two-argument form gets userDefined() false without further code.
     */
    WESTREX_4200("WESTREX 4200", new int[]{7});

    /**
     * Every preset's data lives in this one ImmutableCashDrawer, created when the enum class
     * initializes its constants.
     */
    private final CashDrawer delegate;

    /**
     * Used by every constant except USER_DEFINED, and always passes false for userDefined.
     */
    PresetCashDrawers(String makeAndModel, int[] openCode) {
        this(makeAndModel, openCode, false);
    }

    /**
     * The label and array are stored as given, including USER_DEFINED's null array.
     */
    PresetCashDrawers(String makeAndModel, int[] openCode, boolean userDefined) {
        delegate = new ImmutableCashDrawer(makeAndModel, openCode, userDefined);
    }

    /**
     * All three overrides forward to the delegate, so a preset always gives the values passed to
     * its constructor.
     */
    @Override
    public String makeAndModel() {
        return delegate.makeAndModel();
    }

    @Override
    public int[] openCode() {
        return delegate.openCode();
    }

    @Override
    public boolean userDefined() {
        return delegate.userDefined();
    }
}
