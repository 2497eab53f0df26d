package com.google.cloud.trace

import com.google.cloud.trace.core.ConstantTraceOptionsFactory
import com.google.cloud.trace.core.Labels
import com.google.cloud.trace.core.RateLimitingTraceOptionsFactory
import com.google.cloud.trace.core.SpanId
import com.google.cloud.trace.core.ThrowableStackTraceHelper
import com.google.cloud.trace.core.TraceOptions
import com.google.cloud.trace.servlet.RequestLabelsHelper
import java.lang.reflect.Proxy
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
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
        val request = request(size = 0, agent = null)
        assertEquals("/app/api/v1", RequestLabelsHelper.overrideName(request))
        val labels = Labels.builder()
        RequestLabelsHelper.addRequestLabels(request, labels)
        RequestLabelsHelper.addResponseLabels(response(0), labels)
        assertEquals(
            mapOf("/http/method" to "GET", "/http/url" to "http://h/app/api/v1", "/http/request/size" to "0", "/http/host" to "h"),
            labels.build().labels.associate { it.key to it.value }
        )

        val other = Labels.builder()
        RequestLabelsHelper.addRequestLabels(request(size = -1, agent = "curl"), other)
        RequestLabelsHelper.addResponseLabels(response(42), other)
        val map = other.build().labels.associate { it.key to it.value }
        assertFalse(map.containsKey("/http/request/size"))
        assertEquals("curl", map["/http/user_agent"])
        assertEquals("42", map["/http/response/size"])
    }

    private fun request(size: Int, agent: String?) = servlet<HttpServletRequest>(
        "getContentLength" to size, "getServerName" to "h", "getMethod" to "GET", "getPathInfo" to "/v1",
        "getContextPath" to "/app", "getRequestURL" to StringBuffer("http://h/app/api/v1"), "getServletPath" to "/api",
        "getHeader" to agent
    )

    private fun response(size: Int) = servlet<HttpServletResponse>("getBufferSize" to size)

    /** A servlet object answering the named getters with the given values (a header getter answers "user-agent"). */
    private inline fun <reified T> servlet(vararg answers: Pair<String, Any?>): T {
        val values = answers.toMap()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            if (method.name == "getHeader" && args[0] != "user-agent") null else values[method.name]
        } as T
    }
}
