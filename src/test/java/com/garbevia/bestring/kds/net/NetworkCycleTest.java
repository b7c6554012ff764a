/*
 * Runs NetworkCycle.run with hand-made Wi-Fi facts, a prober that records each probe target, and a
 * sink that records each layer as "INDICATOR STATE". wifiOn switches every link fact at once.
 * anchorsAnswer makes TCP probes to any host except the API host time out. The last argument to
 * run is the time of the last backend answer, with 0 meaning none. The tests check the order of
 * the layers, the short circuit when Wi-Fi is down, and how a recent backend answer stands in for
 * failed anchor probes.
 */
package com.garbevia.bestring.kds.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.kds.net.IndicatorStatusTable.Indicator;
import com.garbevia.bestring.kds.net.IndicatorStatusTable.State;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkCycleTest {

    /**
     * A fixed clock, so the table's reads at NOW see exactly what this run wrote.
     */
    private static final long NOW = 1_000_000L;
    private final List<String> layers = new ArrayList<>();
    private final List<String> probes = new ArrayList<>();
    private final IndicatorStatusTable table = new IndicatorStatusTable();
    private boolean wifiOn = true;
    private boolean anchorsAnswer = true;

    private final NetworkCycle.WifiFacts facts = new NetworkCycle.WifiFacts() {
        @Override public boolean isWifiEnabled() { return wifiOn; }
        @Override public boolean isAssociated() { return wifiOn; }
        @Override public int rssiDbm() { return -55; }
        @Override public boolean hasIpAddress() { return wifiOn; }
        @Override public boolean hasGateway() { return wifiOn; }
        @Override public boolean isDhcpLeaseValid() { return wifiOn; }
        @Override public String dnsServer() { return "10.0.0.1"; }
    };

    private final NetworkCycle.Prober prober = new NetworkCycle.Prober() {
        @Override public NetworkProbe.Result dns(String host, int timeoutMs) {
            probes.add("dns " + host);
            return NetworkProbe.Result.ok(20);
        }
        @Override public NetworkProbe.Result tcp(String host, int port, int timeoutMs) {
            probes.add("tcp " + host + ":" + port);
            // Any host other than the API host counts as an anchor. Only anchors fail, so the API
            // host always answers.
            boolean anchor = !host.equals("api.example.test");
            return anchor && !anchorsAnswer ? NetworkProbe.Result.failed(6000, "Timeout", null)
                    : NetworkProbe.Result.ok(40);
        }
    };

    private final NetworkCycle.EventSink sink = new NetworkCycle.EventSink() {
        @Override public void probe(boolean isTcp, String target, boolean success, long latencyMs) { }
        @Override public void layerState(Indicator indicator, State state, String detail) {
            layers.add(indicator + " " + state);
        }
    };

    /**
     * One API host with no port given; the first test shows that the cycle probes it on port 443.
     */
    private final List<MonitoredHosts.HostAndPort> api = MonitoredHosts.parse("https://api.example.test");

    @Before
    public void setUp() {
        // ApiReachability is static, so it is reset to keep one test's result out of the next.
        ApiReachability.reset();
    }

    @Test
    public void layersAreRecordedInDependencyOrder() {
        NetworkCycle.run(table, facts, prober, api, NOW, sink, 0L);
        assertEquals(List.of("WIFI GREEN", "LOCAL_NETWORK GREEN", "INTERNET GREEN", "CLOUD GREEN"), layers);
        // The cloud check is the last probe, after the DNS and anchor probes.
        assertEquals("tcp api.example.test:443", probes.get(probes.size() - 1));
        assertEquals(State.GREEN, table.worst(NOW));
    }

    @Test
    public void wifiDownShortCircuitsEveryLaterLayer() {
        wifiOn = false;
        NetworkCycle.run(table, facts, prober, api, NOW, sink, 0L);
        assertEquals(List.of("WIFI RED", "LOCAL_NETWORK UNKNOWN", "INTERNET UNKNOWN", "CLOUD UNKNOWN"), layers);
        assertTrue(probes.isEmpty());
        // Every layer skipped after Wi-Fi carries NOT_CHECKED as its reason.
        assertEquals(NetworkCycle.NOT_CHECKED, table.getReason(Indicator.CLOUD, NOW));
    }

    @Test
    public void aRecentBackendAnswerIsEvidenceForTheInternetAndTheCloud() {
        anchorsAnswer = false;
        // The backend answered 5,000 ms before NOW and every anchor times out. The internet is
        // then only YELLOW, and the cloud goes GREEN without probing the API host.
        NetworkCycle.run(table, facts, prober, api, NOW, sink, NOW - 5_000);
        assertEquals(List.of("WIFI GREEN", "LOCAL_NETWORK GREEN", "INTERNET YELLOW", "CLOUD GREEN"), layers);
        assertTrue(probes.stream().noneMatch(p -> p.contains("api.example.test")));

        layers.clear();
        // Only the host list differs from the run above, yet the internet drops from YELLOW to
        // RED. The recent answer therefore counts as evidence only when a monitored host is given.
        NetworkCycle.run(table, facts, prober, Collections.emptyList(), NOW, sink, NOW - 5_000);
        assertEquals("INTERNET RED", layers.get(2));
        assertEquals("CLOUD UNKNOWN", layers.get(3));
    }
}
