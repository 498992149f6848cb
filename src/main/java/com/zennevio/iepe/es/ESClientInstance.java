/*
 * Provides one shared Elasticsearch transport client, opened lazily, plus helpers to start a node
 * client, print cluster details and check whether an index exists. getInstance calls open only
 * while the static client is null. open builds sniffing settings with the cluster name from
 * PropertyManager, then adds each host:port listed in search.clusterList. If anything fails, open
 * closes the client and clears it, so getInstance returns null and the next call tries again.
 */
package com.zennevio.iepe.es;

import com.zennevio.iepe.util.PropertyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.elasticsearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequestBuilder;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class ESClientInstance {
	private static Logger logger = Logger.getLogger(ESClientInstance.class);

	/**
	 * Set only by open, and reset to null there on failure.
	 */
	private static Client searchClient = null;
	private static List<String> clusterList = null;
	
	private ESClientInstance() {

	}

	/**
	 * Synchronized so that two threads calling together cannot both open a client. The result is
	 * null whenever open failed.
	 */
	public static synchronized Client getInstance() {
		if (searchClient == null) {
			open();
		}
		return searchClient;
	}

	private static void open() {
		try {
			Settings settings = ImmutableSettings.settingsBuilder().put("client.transport.ping_timeout", "100s")  
					.put("client.transport.sniff", "true")
					.put("cluster.name", PropertyManager.getContextProperty("cluster.name"))
					.build();
			searchClient = new TransportClient(settings);
			
			// The property is parsed only once and then kept in the static list, so later reopen
			// attempts reuse it without reading the property again.
			if (CollectionUtils.isEmpty(clusterList)) {
				String cluster = PropertyManager.getContextProperty("search.clusterList");
				if (cluster != null) {
					clusterList = Arrays.asList(cluster.split(","));
				}
			}
			// When the property is unset the list stays null, so this loop throws; the catch below
			// logs it and drops the client, so a later call tries again.
			for(String item : clusterList){
				// An entry such as "host1:9300" gives host "host1" and port 9300. An entry with no
				// colon or a port that is not a number throws, and the catch below handles it.
				String address = item.split(":")[0];
				int port = Integer.parseInt(item.split(":")[1]);
				searchClient = ((TransportClient)searchClient).addTransportAddress(new InetSocketTransportAddress(address, port));
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
			if (searchClient != null) {
				searchClient.close();
				searchClient = null;
			}
		}
	}

	/**
	 * Starts a separate embedded node that joins cluster.name and returns that node's client. When
	 * node.client is true, the node holds no data. The shared client is not involved.
	 */
	public static Client createClient() {
		NodeBuilder builder = NodeBuilder.nodeBuilder();
		// 设置集群名
		String clusterName = PropertyManager.getContextProperty("cluster.name");
		builder.clusterName(clusterName);
		// 设置本node节点不存储数据
		boolean isClient = Boolean.parseBoolean(PropertyManager.getContextProperty("node.client"));
		builder.client(isClient);
		Node node = builder.node();
		return node.client();
	}

	// test
	public static boolean testConnection(Client client) {
		try {
			// 集群节点信息接口
			NodesInfoResponse rep = client.admin().cluster().nodesInfo(new NodesInfoRequest().timeout("30")).actionGet();
			// 集群名称
			String cluNameString = rep.getClusterNameAsString();
			System.out.println(cluNameString);
			// 第一个节点名称
			NodeInfo[] nodes = rep.getNodes();
			System.out.println(nodes[0].getNode().getName());
			// 集群节点名称列表
			Map<String, NodeInfo> nodesMap = rep.getNodesMap();
			for (Map.Entry<String, NodeInfo> entry : nodesMap.entrySet()) {
				System.out.println(entry.getKey() + ":" + entry.getValue().getServiceAttributes());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("无法连接到Elasticsearch");
			return false;
		}
	}

	/**
	 * Blocks until the cluster answers; exceptions from the request reach the caller.
	 */
	public static Boolean indexExist(Client client, String index) {
		IndicesExistsRequest request = new IndicesExistsRequestBuilder(client.admin().indices(), new String[] { index }).request();
		IndicesExistsResponse response = client.admin().indices().exists(request).actionGet();
		return response.isExists();
	}
}
