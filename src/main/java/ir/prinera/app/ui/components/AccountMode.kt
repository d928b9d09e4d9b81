package ir.prinera.app.ui.components

// حالت‌های پنل حساب کاربری
internal enum class AccountMode {
    /**
     * Declaration order sets each value's ordinal and its position in entries.
     */
    GUEST,         // مهمان
    LOGIN,         // فرم ورود
    REGISTER,      // فرم ثبت‌نام جدید
    FORGOT_PASSWORD, // فرم بازیابی رمز عبور
    LOGGED_IN,     // کاربر لاگین کرده
    EDIT_PROFILE,  // ویرایش اطلاعات حساب کاربری
    ORDERS         // لیست سفارشات
}
