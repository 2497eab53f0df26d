package com.lorvalio.core

import com.lorvalio.core.toast.ToastUtils
import com.lorvalio.core.util.PlateNumberValidator
import com.lorvalio.core.util.code.DynamicCodeUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    @Test
    fun validatorsFollowTheFormRules() {
        assertTrue(PlateNumberValidator.isValidPhone("13812345678"))
        assertFalse(PlateNumberValidator.isValidPhone("12812345678"))
        assertFalse(PlateNumberValidator.isValidPhone("1381234567"))
        assertTrue(PlateNumberValidator.isCodeValid("012345"))
        assertFalse(PlateNumberValidator.isCodeValid("12345a"))
        assertTrue(PlateNumberValidator.isValidName("张三"))
        assertTrue(PlateNumberValidator.isValidName("买买提·艾力"))
        assertFalse(PlateNumberValidator.isValidName("张"))
        assertFalse(PlateNumberValidator.isValidName("张3"))
        assertTrue(PlateNumberValidator.isValidIdCard("11010519491231002X"))
        assertFalse(PlateNumberValidator.isValidIdCard("110105194912310021"))
        assertFalse(PlateNumberValidator.isValidIdCard("110105194902300023"))
        assertTrue(PlateNumberValidator.isValidPlate("京A12345"))
        assertTrue(PlateNumberValidator.isValidPlate("粤BD12345"))
        assertFalse(PlateNumberValidator.isValidPlate("京I12345"))
        assertFalse(PlateNumberValidator.isValidPlate("A123456"))
    }

    @Test
    fun accessCodeHoldsForItsWindowOnly() {
        val start = 1_700_000_040_000L - 1_700_000_040_000L % 120_000
        val code = DynamicCodeUtil.generateCode("token", 120L, start)
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(code, DynamicCodeUtil.generateCode("token", 120L, start + 119_999))
        assertNotEquals(code, DynamicCodeUtil.generateCode("token", 120L, start + 120_000))
        assertNotEquals(code, DynamicCodeUtil.generateCode("other", 120L, start))
        assertEquals(DynamicCodeUtil.generateCode(period = 120L, time = start), DynamicCodeUtil.generateCode(null, 120L, start))
    }

    @Test
    fun errorBodyGivesTheServersMessage() {
        assertEquals("验证码错误", ToastUtils.errorMessage("{\"code\":400,\"message\":\"验证码错误\",\"data\":null}"))
        assertEquals(ToastUtils.GENERIC_ERROR, ToastUtils.errorMessage("<html>502</html>"))
        assertEquals(ToastUtils.GENERIC_ERROR, ToastUtils.errorMessage(null))
        assertEquals(ToastUtils.GENERIC_ERROR, ToastUtils.errorMessage("{\"code\":500}"))
    }
}
