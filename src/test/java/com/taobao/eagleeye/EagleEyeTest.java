package com.taobao.eagleeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import support.Servlets;

public class EagleEyeTest {
    static {
        Servlets.freshLocalState();
    }

    private static final String FOREIGN_TRACE_ID = "0b0c0d0e1700000000000" + "1234";

    private static Map<String, String> headers(String... keyValues) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            headers.put(keyValues[i], keyValues[i + 1]);
        }
        return headers;
    }

    @After
    public void unbind() {
        RpcContext_inner.set(null);
        EagleEye.clusterTestEnabled = true;
    }

    @Test
    public void remoteAddressTakesTheFirstUsableProxyHeaderElseThePeer() {
        assertEquals("10.0.0.1", EagleEyeRequestTracer.getRemoteAddress(Servlets.request(headers(
                "Proxy-Client-IP", "unknown", "WL-Proxy-Client-IP", "10.0.0.1, 10.0.0.2", "X-Real-IP", "10.0.0.3"), null, "10.0.0.9")));
        assertEquals("10.0.0.4", EagleEyeRequestTracer.getRemoteAddress(Servlets.request(headers(
                "X-Forwarded-For", "10.0.0.4", "X-Real-IP", "10.0.0.3"), null, "10.0.0.9")));
        assertEquals("unknown, 10.0.0.2", EagleEyeRequestTracer.getRemoteAddress(Servlets.request(headers(
                "NS-Client-IP", "unknown, 10.0.0.2"), null, "10.0.0.9")));
        assertEquals("10.0.0.9", EagleEyeRequestTracer.getRemoteAddress(Servlets.request(headers(), null, "10.0.0.9")));
    }

    @Test
    public void traceIdComesFromTheThreadThenTheQueryThenTheHeaderElseANewLocalOne() {
        String other = "0a0a0a0a1700000000000" + "5678";
        HttpServletRequest both = Servlets.request(headers("EagleEye-TraceId", " " + other + " "),
                "a=1&tb_eagleeye_traceid=" + FOREIGN_TRACE_ID + "&b=2", null);
        assertEquals(FOREIGN_TRACE_ID, EagleEyeRequestTracer.getTraceId(both));
        assertEquals(other, EagleEyeRequestTracer.getTraceId(Servlets.request(headers("EagleEye-TraceId", other),
                "tb_eagleeye_traceid=not-an-id", null)));
        String generated = EagleEyeRequestTracer.getTraceId(Servlets.request(headers("EagleEye-TraceId", "bad"), null, null));
        assertTrue(generated, EagleEyeCoreUtils.isValidTraceId(generated));
        assertEquals(EagleEye.generateTraceId(null).substring(0, 8), generated.substring(0, 8));

        EagleEye.startTrace(other, null, "url");
        assertEquals(other, EagleEyeRequestTracer.getTraceId(both));
        assertEquals("0", EagleEye.getRpcId());
    }

    @Test
    public void startTraceImportsUserDataAndEndTraceWritesTheLine() throws Exception {
        StringBuilder query = new StringBuilder("tb_eagleeyex_c=x%20y&tb_eagleeyex_t=1");
        for (int i = 0; i < 70; i++) {
            query.append("&tb_eagleeyex_k").append(i).append('=').append(i);
        }
        HttpServletRequest request = Servlets.request(headers("EagleEye-UserData", "a=1&b=2", "EagleEye-RpcId", "0.2"),
                query.toString(), null);
        EagleEyeRequestTracer.startTrace(FOREIGN_TRACE_ID, request, null);
        RpcContext_inner ctx = EagleEye.getRpcContext();
        assertEquals("1", ctx.getUserData("a"));
        assertEquals("2", ctx.getUserData("b"));
        assertEquals("x y", ctx.getUserData("c"));
        assertEquals("1", ctx.getUserData("t"));
        assertEquals("61", ctx.getUserData("k61"));
        assertNull("at most 64 query pairs", ctx.getUserData("k62"));
        assertEquals("foreign trace: this host is the root", EagleEyeCoreUtils.getLocalAddress(), ctx.getUserData("r"));
        assertEquals("0.2", EagleEye.getRpcId());

        EagleEyeRequestTracer.endTrace(request, Servlets.response(404, new HashMap<>(), new StringWriter()));
        assertNull(EagleEye.getTraceId());
        List<String> lines = Files.readAllLines(new File(EagleEye.LOG_ROOT, "eagleeye/eagleeye.log").toPath());
        String line = lines.get(lines.size() - 1);
        assertTrue(line, line.startsWith(FOREIGN_TRACE_ID + "|") && line.contains("|http://127.0.0.1/page|404|"));
        assertTrue(line, line.contains("|0.2|a=1&b=2&c=x y&t=1"));

        EagleEye.clusterTestEnabled = false;
        String local = EagleEye.generateTraceId(null);
        EagleEyeRequestTracer.startTrace(local, request, null);
        assertNull(EagleEye.getUserData("t"));
        assertNull("local trace: no root", EagleEye.getUserData("r"));
    }

    @Test
    public void pandoraCommandsTurnTheSwitchesAndSetTheSampling() {
        PandoraCommondProvider provider = new PandoraCommondProvider();
        assertEquals("OK", provider._turnBizOff());
        assertEquals("true", provider._isBizOff());
        assertEquals("OK", provider._turnBizOn());
        assertEquals("false", provider._isBizOff());
        assertEquals("OK", provider._turnRpcOff());
        assertEquals("true", provider._isRpcOff());
        assertEquals("OK", provider._turnRpcOn());
        assertEquals("false", provider._isRpcOff());

        assertEquals("OK", provider._setSamplingInterval("10"));
        assertEquals("10", provider._samplingInterval());
        assertEquals("OK", provider._setSamplingInterval("10000"));
        assertEquals("1", provider._samplingInterval());
        assertEquals("For input string: \"abc\"", provider._setSamplingInterval("abc"));
        assertEquals("1", provider._samplingInterval());
    }

    @Test
    public void traceLoggerWritesDelimitedLinesAndRollsOver() throws Exception {
        TraceLogger logger = EagleEye.traceLoggerBuilder("testTraceLog").entryDelimiter((char) 2)
                .baseLogFilePath("metaq/mqtrace/testTraceLog.log").maxFileSizeMB(1).maxBackupIndex(2).buildSingleton();
        File file = new File(EagleEye.LOG_ROOT, "metaq/mqtrace/testTraceLog.log");
        logger.traceWithContext("trace", "0.1", 1, "METAQ", "pubAfter").logLine("content");
        assertEquals("trace\u00020.1\u00021\u0002METAQ\u0002pubAfter\u0002content\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        char[] filler = new char[1000];
        java.util.Arrays.fill(filler, 'x');
        for (int i = 0; i < 3500; i++) {
            logger.traceWithContext("trace", "0.1", 0, "METAQ", "pubAfter").logLine(new String(filler));
        }
        assertTrue(new File(file.getPath() + ".1").length() <= 1024 * 1024);
        assertTrue(new File(file.getPath() + ".2").exists());
        assertFalse(new File(file.getPath() + ".3").exists());
        assertTrue(file.length() > 0 && file.length() <= 1024 * 1024);
    }
}
