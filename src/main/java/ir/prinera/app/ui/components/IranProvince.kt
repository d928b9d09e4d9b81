/*
 * Each of Iran's 31 provinces is paired with the state code sent in an address and its Persian
 * name; createAddress reads the code of the selected province.
 */
package ir.prinera.app.ui.components

/**
 * The provinces of Iran with the state codes WooCommerce uses for country IR.
 */
enum class IranProvince(val code: String, val persianName: String) {
    /**
     * In every entry the constant name and code are the same string, so valueOf(code) finds the
     * province for a stored state code.
     */
    THR("THR", "تهران"),
    ABZ("ABZ", "البرز"),
    ESF("ESF", "اصفهان"),
    EAZ("EAZ", "آذربایجان شرقی"),
    WAZ("WAZ", "آذربایجان غربی"),
    ADL("ADL", "اردبیل"),
    ILM("ILM", "ایلام"),
    BHR("BHR", "بوشهر"),
    CHB("CHB", "چهارمحال و بختیاری"),
    SKH("SKH", "خراسان جنوبی"),
    RKH("RKH", "خراسان رضوی"),
    NKH("NKH", "خراسان شمالی"),
    KHZ("KHZ", "خوزستان"),
    ZJN("ZJN", "زنجان"),
    SMN("SMN", "سمنان"),
    SBN("SBN", "سیستان و بلوچستان"),
    FRS("FRS", "فارس"),
    GZN("GZN", "قزوین"),
    QHM("QHM", "قم"),
    KRD("KRD", "کردستان"),
    KRN("KRN", "کرمان"),
    KRH("KRH", "کرمانشاه"),
    KBD("KBD", "کهگیلویه و بویراحمد"),
    GLS("GLS", "گلستان"),
    GIL("GIL", "گیلان"),
    LRS("LRS", "لرستان"),
    MZN("MZN", "مازندران"),
    MKZ("MKZ", "مرکزی"),
    HRZ("HRZ", "هرمزگان"),
    HDN("HDN", "همدان"),
    YZD("YZD", "یزد")
}
