package com.google.cloud.trace

import com.google.cloud.trace.core.ConstantTraceOptionsFactory
import com.google.cloud.trace.core.Labels
import com.google.cloud.trace.core.RateLimitingTraceOptionsFactory
import com.google.cloud.trace.core.SpanId
import com.google.cloud.trace.core.ThrowableStackTraceHelper
import com.google.cloud.trace.core.TraceOptions
import com.google.cloud.trace.servlet.RequestLabelsHelper
import javax.b.a.a_2
import javax.b.a.b_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TraceTest {

    @Test
    fun factoriesGiveConstantOrRateLimitedOptions() {
        val constant = ConstantTraceOptionsFactory(true, false)
        assertTrue(constant.create().traceEnabled)
        assertFalse(constant.create().stackTraceEnabled)
        assertSame(constant.create(), constant.create())
        assertNull(constant.create(null))

        val limited = RateLimitingTraceOptionsFactory(0.001, true)
        assertTrue(limited.create().traceEnabled)
        assertFalse(limited.create().traceEnabled)
        assertTrue(limited.create().stackTraceEnabled)
        val previous = TraceOptions()
        assertSame(previous, limited.create(previous))
        assertTrue(runCatching { limited.create(null) }.exceptionOrNull() is NullPointerException)
    }

    @Test
    fun spanIdIsUnsigned() {
        assertEquals("18446744073709551615", SpanId(-1L).apiString)
        assertFalse(SpanId.invalid().isValid)
        assertEquals(SpanId(7L), SpanId(7L))
    }

    @Test
    fun stackTraceFollowsTheThrowablesFrames() {
        val t = Throwable()
        t.stackTrace = arrayOf(
            StackTraceElement("a.B", "run", "B.java", 12),
            StackTraceElement("c.D", "call", null, -2)
        )
        val frames = ThrowableStackTraceHelper.createBuilder(t).build().stackFrames
        assertEquals(2, frames.size)
        assertEquals("a.B", frames[0].className)
        assertEquals("run", frames[0].methodName)
        assertEquals("B.java", frames[0].fileName)
        assertEquals(12, frames[0].lineNumber)
        assertNull(frames[0].columnNumber)
        assertNull(frames[1].lineNumber)
    }

    @Test
    fun requestAndResponseLabels() {
        val request = Request(size = 0, agent = null)
        assertEquals("/app/api/v1", RequestLabelsHelper.overrideName(request))
        val labels = Labels.builder()
        RequestLabelsHelper.addRequestLabels(request, labels)
        RequestLabelsHelper.addResponseLabels(Response(0), labels)
        assertEquals(
            mapOf("/http/method" to "GET", "/http/url" to "http://h/app/api/v1", "/http/request/size" to "0", "/http/host" to "h"),
            labels.build().labels.associate { it.key to it.value }
        )

        val other = Labels.builder()
        RequestLabelsHelper.addRequestLabels(Request(size = -1, agent = "curl"), other)
        RequestLabelsHelper.addResponseLabels(Response(42), other)
        val map = other.build().labels.associate { it.key to it.value }
        assertFalse(map.containsKey("/http/request/size"))
        assertEquals("curl", map["/http/user_agent"])
        assertEquals("42", map["/http/response/size"])
    }

    private class Request(private val size: Int, private val agent: String?) : a_2 {
        override fun a() = size
        override fun a(name: String) = if (name == "user-agent") agent else null
        override fun b() = "h"
        override fun c() = "GET"
        override fun d() = "/v1"
        override fun e() = "/app"
        override fun f() = StringBuffer("http://h/app/api/v1")
        override fun g() = "/api"
    }

    private class Response(private val size: Int) : b_2 {
        override fun a() = size
    }
}
