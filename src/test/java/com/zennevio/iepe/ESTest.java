/*
 * Runs the index, insert, search and client code against one data node that this test class starts
 * itself and shares across its tests. The node is started before the tests and closed after them.
 * Each test that writes data uses its own index name, so the tests don't depend on the order JUnit
 * runs them in. Results are checked both through the code under test and directly through the
 * node's own client.
 */
package com.zennevio.iepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennevio.iepe.es.ESClientInstance;
import com.zennevio.iepe.es.ESOperator;
import com.zennevio.iepe.test.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs every job against one in-process Elasticsearch data node, set up from stubs/config.
 */
public class ESTest {
	private static Node node;

	@BeforeClass
	public static void startNode() {
		// path.home keeps the node's data under the build directory, and HTTP is off because the
		// tests reach the node only through Java clients.
		node = NodeBuilder.nodeBuilder().settings(ImmutableSettings.settingsBuilder().put("path.home", "target/es-test").put("http.enabled", false)).node();
		// Waiting for yellow status means primary shards are allocated, so the first index and
		// search calls don't hit a cluster that isn't ready.
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		// Deleting every index clears data left by an earlier run in the same home directory; the
		// mapping test relies on this when it asserts that "created" starts out absent.
		node.client().admin().indices().prepareDelete("_all").get();
	}

	@AfterClass
	public static void stopNode() {
		node.close();
	}

	/**
	 * Takes id and content values in turn, so ("1","x","2","y") gives two maps; an odd count
	 * throws on the missing content.
	 */
	private static List<Map<String, Object>> docs(String... idAndContent) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < idAndContent.length; i += 2) {
			Map<String, Object> doc = new HashMap<String, Object>();
			doc.put("id", idAndContent[i]);
			doc.put("content", idAndContent[i + 1]);
			list.add(doc);
		}
		return list;
	}

	private static List<Map<String, Object>> select(String index, String term, int begin, int size) {
		// Passes the index name as the type too, matching the tests' createIndex calls, and
		// searches the content column only.
		return ESOperator.selectData(index, index, term, new String[] { "content" }, new String[0], "", "", begin, size);
	}

	@Test
	public void mainPrintsHighlightedHits() throws Exception {
		ESOperator.createIndex("juhewang", "juhewang", new String[] { "content" });
		ESOperator.insertData("juhewang", "juhewang", docs("1", "ziduan one", "2", "nothing", "3", "two ziduan"), "id");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush sends each print straight to the buffer, and the finally block restores the
		// real stream even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		JSONArray hits = JSONArray.fromObject(buffer.toString().trim());
		HashSet<String> contents = new HashSet<String>();
		for (Object hit : hits) {
			contents.add(((JSONObject) hit).getString("content"));
		}
		// Of the three documents, only the two that contain ziduan come back, each with the term
		// wrapped as aziduanb.
		assertEquals(new HashSet<String>(Arrays.asList("aziduanb one", "two aziduanb")), contents);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void createIndexMapsColumnsAndKeepsAnExistingIndex() throws Exception {
		assertFalse(ESOperator.indexExists("created"));
		ESOperator.createIndex("created", "doc", new String[] { "title", "body" });
		// A second create on an index that already exists must not throw.
		ESOperator.createIndex("created", "doc", new String[] { "title", "body" });
		assertTrue(ESClientInstance.indexExist(ESClientInstance.getInstance(), "created"));
		Map<String, Object> properties = (Map<String, Object>) node.client().admin().indices().prepareGetMappings("created").get().getMappings().get("created").get("doc").sourceAsMap().get("properties");
		for (String column : new String[] { "title", "body" }) {
			Map<String, Object> mapping = (Map<String, Object>) properties.get(column);
			assertEquals("string", mapping.get("type"));
			assertEquals(true, mapping.get("store"));
			assertEquals("mmseg", mapping.get("analyzer"));
		}
	}

	@Test
	public void insertDataStoresByIdAndSelectDataPages() throws Exception {
		ESOperator.createIndex("paged", "paged", new String[] { "content" });
		ESOperator.insertData("paged", "paged", docs("a", "word old", "b", "word", "c", "word", "a", "word new"), "id");
		// Id "a" appears twice in the batch and the later document wins, so the stored content is
		// "word new".
		assertEquals("word new", node.client().prepareGet("paged", "paged", "a").get().getSource().get("content"));
		HashSet<Object> ids = new HashSet<Object>();
		// begin and size page through the hits: (0, 2) yields two of the three ids and (2, 2)
		// yields the one that is left.
		for (Map<String, Object> hit : select("paged", "word", 0, 2)) {
			ids.add(hit.get("id"));
		}
		assertEquals(2, ids.size());
		List<Map<String, Object>> rest = select("paged", "word", 2, 2);
		assertEquals(1, rest.size());
		ids.add(rest.get(0).get("id"));
		assertEquals(new HashSet<Object>(Arrays.asList("a", "b", "c")), ids);
		assertTrue(select("paged", "absent", 0, 10).isEmpty());

		List<Map<String, Object>> batch = docs("d", "word");
		// A document with no id key makes the whole call throw NullPointerException before
		// anything is written, so "d" stays absent.
		batch.add(new HashMap<String, Object>());
		try {
			ESOperator.insertData("paged", "paged", batch, "id");
			fail();
		} catch (NullPointerException expected) {
			assertFalse(node.client().prepareGet("paged", "paged", "d").get().isExists());
		}

		batch = docs("e", "word", "f", "word");
		// A map in content conflicts with the string mapping, so only "e" fails: the error names
		// its id, while "f" from the same batch is still stored.
		batch.get(0).put("content", Collections.singletonMap("word", "word"));
		try {
			ESOperator.insertData("paged", "paged", batch, "id");
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("id [e]"));
			assertTrue(node.client().prepareGet("paged", "paged", "f").get().isExists());
		}
	}

	@Test
	public void sharedClientConnects() throws Exception {
		Client client = ESClientInstance.getInstance();
		assertSame(client, ESClientInstance.getInstance());
		assertTrue(ESClientInstance.testConnection(client));

		// A bad address leaves no client behind, so a later call builds one again.
		client.close();
		// The private static fields are reset through reflection, so renaming searchClient or
		// clusterList breaks this test.
		Field searchClient = ESClientInstance.class.getDeclaredField("searchClient");
		Field clusterList = ESClientInstance.class.getDeclaredField("clusterList");
		searchClient.setAccessible(true);
		clusterList.setAccessible(true);
		searchClient.set(null, null);
		clusterList.set(null, Arrays.asList("127.0.0.1"));
		assertNull(ESClientInstance.getInstance());
		// Once the list is cleared, getInstance builds a working client again.
		clusterList.set(null, null);
		assertTrue(ESClientInstance.testConnection(ESClientInstance.getInstance()));
	}

	@Test
	public void testConnectionIsFalseWithoutNodes() {
		// A transport client given no addresses has no nodes to reach.
		TransportClient client = new TransportClient(ImmutableSettings.settingsBuilder().put("cluster.name", "none"));
		assertFalse(ESClientInstance.testConnection(client));
		client.close();
	}

	@Test
	public void nodeClientJoinsTheCluster() throws Exception {
		ESOperator.createIndex("joined", "doc", new String[] { "content" });
		// A client from createClient sees the index made through ESOperator, which shows it joined
		// the same cluster.
		assertTrue(ESClientInstance.indexExist(ESClientInstance.createClient(), "joined"));
	}
}
