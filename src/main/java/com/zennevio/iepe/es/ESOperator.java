package com.zennevio.iepe.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.highlight.HighlightField;

/**
 * Static helpers that all go through the shared client from ESClientInstance.getInstance().
 */
public final class ESOperator {

	/**
	 * 构造函数
	 */
	private ESOperator() {

	}

	/**
	 * 验证索引是否存在
	 * 
	 * @param indexName
	 *            需要验证的索引名称
	 * @return 如果索引存在，返回true，否则返回false
	 */
	public static boolean indexExists(String indexName) {
		Client client = ESClientInstance.getInstance();
		return ESClientInstance.indexExist(client, indexName);
	}

	/**
	 * 创建索引
	 * 
	 * @param indexName
	 *            创建的索引名称
	 * @param indexType
	 *            创建索引的类型
	 * @param columns
	 *            索引中的列名
	 * @throws Exception
	 */
	public static void createIndex(String indexName, String indexType, String[] columns) throws Exception {
		Client client = ESClientInstance.getInstance();
		// Builds {indexType: {properties: {column: {...}}}}. Every column is a stored string using
		// the "mmseg" analyzer, which the cluster must provide.
		XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(indexType).startObject("properties");
		for (String column : columns) {
			mapping = mapping.startObject(column).field("type", "string").field("store", "yes").field("indexAnalyzer", "mmseg").field("searchAnalyzer", "mmseg").endObject();
		}
		// Closes properties, the type object and the root object, in that order.
		mapping = mapping.endObject().endObject().endObject();
		// Creates indexName when it does not exist yet, then puts the mapping on it.
		if (!ESClientInstance.indexExist(client, indexName)) {
			client.admin().indices().prepareCreate(indexName).execute().actionGet();
		}
		PutMappingRequest mappingRequest = Requests.putMappingRequest(new String[] { indexName }).type(indexType).source(mapping);
		client.admin().indices().putMapping(mappingRequest).actionGet();
	}

	/**
	 * 批量插入数据
	 * 
	 * @param indexName
	 *            需要插入数据的索引名称
	 * @param indexType
	 *            需要插入数据的索引类型
	 * @param list
	 *            需要插入的列表数据
	 * @param idFieldName
	 *            需要指定哪个字段作为默认的id，因为在修改或删除的时候需要使用id
	 * @throws Exception
	 */
	public static void insertData(String indexName, String indexType, List<Map<String, Object>> list, String idFieldName) throws Exception {
		Client client = ESClientInstance.getInstance();
		BulkRequestBuilder bulkRequest = client.prepareBulk();
		for (Map<String, Object> map : list) {
			XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
			// Every map entry becomes a source field, including the id field itself.
			for (String k : map.keySet()) {
				xContentBuilder.field(k, map.get(k));
			}
			xContentBuilder = xContentBuilder.endObject();
			// Each map needs a non-null value under idFieldName, or this throws before anything is
			// sent. A repeated id replaces the earlier document.
			String id = map.get(idFieldName).toString();
			bulkRequest.add(client.prepareIndex(indexName, indexType, id).setSource(xContentBuilder));
		}
		BulkResponse bulkResponse = bulkRequest.execute().actionGet();
		// Flushes the index once, after the whole batch has been sent.
		client.admin().indices().flush(new FlushRequest(indexName)).actionGet();
		// Documents the cluster rejected are reported once the accepted ones are flushed.
		if (bulkResponse.hasFailures()) {
			throw new Exception(bulkResponse.buildFailureMessage());
		}
	}

	/**
	 * 查询分页数据
	 * 
	 * @param indexName
	 *            索引名称
	 * @param indexType
	 *            索引类型
	 * @param searchString
	 *            输入的查询字符串
	 * @param searchColumns
	 *            需要进行匹配的列名
	 * @param highlightColumns
	 *            需要高亮的列名
	 * @param highlightPrefix
	 *            关键字的前缀
	 * @param highlightSuffix
	 *            关键字的后缀
	 * @param begin
	 *            从第几条开始显示
	 * @param size
	 *            需要显示多少条
	 * @return 返回封装后的结果
	 */
	public static List<Map<String, Object>> selectData(String indexName, String indexType, String searchString, String[] searchColumns, String[] highlightColumns, String highlightPrefix, String highlightSuffix, int begin, int size) {
		Client client = ESClientInstance.getInstance();
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		MultiMatchQueryBuilder mulqueryBuilder = QueryBuilders.multiMatchQuery(searchString, searchColumns);
		
		mulqueryBuilder.analyzer("mmseg");
		// The multi-match is the only should clause, so a document is returned only if it matches
		// that clause.
		boolQueryBuilder.should(mulqueryBuilder);
		
		
		SearchRequestBuilder searchRequestBuilder = client
				.prepareSearch(indexName)
				.setTypes(indexType)
				.setQuery(boolQueryBuilder)
				.setFrom(begin)
				.setSize(size);
		for (String hlc : highlightColumns) {
			searchRequestBuilder.addHighlightedField(hlc);
		}
		searchRequestBuilder.setHighlighterEncoder("UTF-8").setHighlighterPreTags(highlightPrefix).setHighlighterPostTags(highlightSuffix).setExplain(true);
		SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
		SearchHits hits = searchResponse.getHits();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// Each hit's _source is returned, in hit order, with every highlighted column's value
		// replaced by its highlight fragments joined into one string.
		for (SearchHit hit : hits) {
			Map<String, Object> map = hit.getSource();
			for (HighlightField field : hit.getHighlightFields().values()) {
				map.put(field.getName(), Strings.arrayToDelimitedString(field.getFragments(), ""));
			}
			result.add(map);
		}
		return result;
	}
}
