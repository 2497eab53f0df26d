package com.lorvalio.core.util

/**
 * Form rules: mainland mobile number, SMS code, name, resident ID card number and licence plate.
 */
object PlateNumberValidator {

    /**
     * Eleven digits: 1, then 3 to 9, then nine more.
     */
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val CODE = Regex("^\\d{6}$")
    /**
     * A single Chinese character would match; isValidName's length check is what demands two to
     * thirty.
     */
    private val NAME = Regex("^([\\u4e00-\\u9fa5]{1,15}(·[\\u4e00-\\u9fa5]{1,15})*|[A-Za-z]+( [A-Za-z]+)*)$")
    /**
     * Checks shape only. A day such as 0231 passes here and is caught by the date parse below.
     */
    private val ID_CARD = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$")
    private val PLATE = Regex(
        "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-HJ-NP-Z]" +
                "([A-HJ-NP-Z0-9]{4}[A-HJ-NP-Z0-9挂学警港澳]|[DF][A-HJ-NP-Z0-9]{5}|[A-HJ-NP-Z0-9]{5}[DF])$"
    )
    private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    private const val ID_CHECKS = "10X98765432"

    fun isValidPhone(phone: String): Boolean = PHONE.matches(phone)

    fun isCodeValid(code: String): Boolean = CODE.matches(code)

    /** Two or more characters: Chinese (with · between parts) or Latin letters. */
    fun isValidName(name: String): Boolean = name.length in 2..30 && NAME.matches(name)

    /** 18 characters with a real birth date and the ISO 7064 check digit. */
    fun isValidIdCard(id: String): Boolean {
        if (!ID_CARD.matches(id)) return false
        val birth = id.substring(6, 14)
        // Non-lenient, so 19990230 fails instead of rolling over into March.
        val format = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).apply { isLenient = false }
        if (runCatching { format.parse(birth) }.isFailure) return false
        // Example: a weighted sum of 189 gives 189 % 11 = 2, so the last character must be X; a
        // lower-case x is accepted too.
        val sum = (0 until 17).sumOf { (id[it] - '0') * ID_WEIGHTS[it] }
        return ID_CHECKS[sum % 11] == id[17].uppercaseChar()
    }

    /** Province, city letter, then five characters (six for new-energy plates). */
    fun isValidPlate(plate: String): Boolean = PLATE.matches(plate)
}
