/*
 * Tests the search service against a one-node Elasticsearch cluster that is built before any test
 * runs and deleted after all of them. The shared goods index is created once with six fixed
 * documents and is only read, so the expected orders and counts stay stable. Every test that
 * writes creates its own index instead. Helpers turn single-quoted JSON into real JSON, and pull
 * document ids out of a result so ordering can be compared.
 */
package com.zalvilor.es.service;

import static org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner.newConfigs;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvilor.es.entity.PackPage;
import com.zalvilor.es.entity.SearchCondition;
import com.zalvilor.es.entity.SearchTerm;
import com.zalvilor.es.entity.SearchTerm.BoolEnum;
import com.zalvilor.es.entity.SearchTerm.SignEnum;
import com.zalvilor.es.entity.SortModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each job of EsHighLevelService, through the Spring context, against a real Elasticsearch 6.8 node
 * started in this JVM on localhost:9200.
 */
@SpringBootTest
class EsHighLevelServiceTest {

	private static final String GOODS = "goods";

	private static ElasticsearchClusterRunner runner;

	@Autowired
	private EsHighLevelService service;

	/** Goods 1-3 are fruit under price 5; 4 is a tool, 5 a pear, 6 has no red sku. */
	@BeforeAll
	static void startNode() {
		runner = new ElasticsearchClusterRunner();
		// Disk-usage thresholds are switched off so shards still get allocated on a nearly full
		// build disk; otherwise the yellow wait could hang.
		runner.onBuild((number, settings) -> settings.put("cluster.routing.allocation.disk.threshold_enabled", false));
		// The runner adds the node number, which starts at 1, to the base port, so the single node
		// listens on 9200. Its data lives under target/es-test.
		runner.build(newConfigs().numOfNode(1).baseHttpPort(9199).basePath("target/es-test"));
		runner.ensureYellow();
		// cat is a keyword, so a term query on "fruit" matches it exactly. location is a geo_point
		// for distance sorting. skus is nested, so a colour and a price are matched within the
		// same sku. title, price and sortScore are mapped dynamically on first insert.
		createIndex(GOODS, "{'cat':{'type':'keyword'},'location':{'type':'geo_point'},'skus':{'type':'nested'}}");
		// Documents 1 to 3 differ in price (3, 1, 2), in sortScore (0.1, 0.9, 0.5) and in their
		// red sku price (20, 10, 5). Each expected order below traces back to one of these.
		insert(GOODS, "{'id':'1','title':'red apple','cat':'fruit','price':3,'sortScore':0.1,'location':'31.3,121.5',"
				+ "'skus':[{'color':'red','price':20},{'color':'blue','price':1}]}",
				"{'id':'2','title':'red apple pie','cat':'fruit','price':1,'sortScore':0.9,'location':'39.9,116.4',"
				+ "'skus':[{'color':'red','price':10},{'color':'blue','price':40}]}",
				"{'id':'3','title':'red apple','cat':'fruit','price':2,'sortScore':0.5,'location':'31.23,121.47',"
				+ "'skus':[{'color':'red','price':5},{'color':'blue','price':30}]}",
				"{'id':'4','title':'red apple','cat':'tool','price':4,'skus':[{'color':'red','price':1}]}",
				"{'id':'5','title':'green pear','cat':'fruit','price':6,'skus':[{'color':'red','price':3}]}",
				"{'id':'6','title':'red apple','cat':'fruit','price':7,'skus':[{'color':'blue','price':2}]}");
	}

	@AfterAll
	static void stopNode() throws Exception {
		runner.close();
		// Deletes the base path, so the next run starts from an empty cluster.
		runner.clean();
	}

	/**
	 * Turns every single quote into a double quote, so fixture text can hold no apostrophe.
	 */
	private static String json(String quoted) {
		return quoted.replace('\'', '"');
	}

	private static void createIndex(String index, String properties) {
		// One shard keeps scoring and ordering the same on every run. The mapping type is named
		// after the index, and insert uses the same name as the type.
		runner.createIndex(index, builder -> builder.setSettings(Settings.builder().put("index.number_of_shards", 1))
				.addMapping(index, json("{'properties':" + properties + "}"), XContentType.JSON));
		// Waits until the shard is allocated, so the first write does not fail.
		runner.ensureYellow(index);
	}

	private static void insert(String index, String... docs) {
		for (String doc : docs) {
			// The document id is taken from the fixture's own id field, so every fixture must
			// carry one.
			runner.insert(index, index, JSON.parseObject(json(doc)).getString("id"), json(doc));
		}
		// Without this refresh, searches would not yet see the documents just inserted.
		runner.refresh();
	}

	/** The ids of the documents in a result, in order. */
	private static List<String> ids(String result) {
		List<String> ids = new ArrayList<>();
		// Collects string ids made of word characters in the order they appear. String.valueOf
		// turns a null result into "null", which yields an empty list instead of an exception.
		Matcher matcher = Pattern.compile("\"id\":\"(\\w+)\"").matcher(String.valueOf(result));
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		return ids;
	}

	/**
	 * Returns the raw id values, which compare equal to the expected strings only when the service
	 * returns ids as strings.
	 */
	private static List<Object> ids(List<Map> result) {
		return result.stream().map(doc -> doc.get("id")).collect(Collectors.toList());
	}

	/**
	 * nestedSort is left null, so the sort depends only on the field name and direction.
	 */
	private static SortModel sortModel(String sortField, String sortBy) {
		SortModel sortModel = new SortModel();
		sortModel.setSortField(sortField);
		sortModel.setSortBy(sortBy);
		return sortModel;
	}

	@Test
	void addDocAddsAndMergesFields() {
		createIndex("goods_add", "{}");
		assertTrue(service.addDoc("goods_add", "1", json("{'title':'apple','price':3}")));
		assertTrue(service.addDoc("goods_add", "2", json("{'title':'pear'}")));
		// Writing only stock to id 1 keeps title and price, which shows addDoc merges into an
		// existing document instead of replacing it.
		assertTrue(service.addDoc("goods_add", "1", json("{'stock':9}")));

		JSONObject first = JSON.parseObject(service.getDoc("goods_add", "1"));
		assertEquals("apple", first.getString("title"));
		assertEquals(3, first.getIntValue("price"));
		assertEquals(9, first.getIntValue("stock"));
		// Document 2 holds exactly its own title field, so addDoc does not add the id into the
		// stored source.
		assertEquals(JSON.parseObject(json("{'title':'pear'}")), JSON.parseObject(service.getDoc("goods_add", "2")));
	}

	@Test
	void addDocsFromListAndJsonArrayAndRefusesMissingId() throws Exception {
		createIndex("goods_bulk", "{}");
		List<JSONObject> docs = List.of(JSON.parseObject(json("{'goodsId':'1','title':'apple'}")),
				JSON.parseObject(json("{'goodsId':'2','title':'pear'}")));
		// With a list, the named key goodsId supplies each document's id.
		assertTrue(service.addDocs("goods_bulk", "goodsId", docs));
		assertTrue(service.addDocs("goods_bulk", null, json("[{'id':'3','title':'plum'},{'id':'4','title':'fig'}]")));
		// The second element has no id, so the call returns false. The check for id 5 below shows
		// that the first element was not written either.
		assertFalse(service.addDocs("goods_bulk", null, json("[{'id':'5','title':'kiwi'},{'title':'lime'}]")));

		assertEquals("apple", JSON.parseObject(service.getDoc("goods_bulk", "1")).getString("title"));
		assertEquals("pear", JSON.parseObject(service.getDoc("goods_bulk", "2")).getString("title"));
		assertEquals("plum", JSON.parseObject(service.getDoc("goods_bulk", "3")).getString("title"));
		assertEquals("fig", JSON.parseObject(service.getDoc("goods_bulk", "4")).getString("title"));
		assertNull(service.getDoc("goods_bulk", "5"));
	}

	@Test
	void getDocReturnsSourceOrNull() {
		JSONObject doc = JSON.parseObject(service.getDoc(GOODS, "2"));
		assertEquals("red apple pie", doc.getString("title"));
		assertEquals(1, doc.getIntValue("price"));
		assertEquals("tool", JSON.parseObject(service.getDoc(GOODS, "4")).getString("cat"));
		// A missing id gives null rather than an exception; a missing index behaves differently,
		// as dropIndexRemovesIt shows.
		assertNull(service.getDoc(GOODS, "99"));
	}

	@Test
	void multiGetDocSkipsMissingIds() {
		// Asking for 3, 99, 1 yields two documents in request order, and the missing 99 is dropped
		// rather than returned as null.
		List<JSONObject> docs = JSON.parseArray(service.multiGetDoc(GOODS, "3", "99", "1"), JSONObject.class);
		assertEquals(2, docs.size());
		assertEquals("3", docs.get(0).getString("id"));
		assertEquals("1", docs.get(1).getString("id"));
		assertEquals(3, docs.get(1).getIntValue("price"));
	}

	@Test
	void updateDocChangesOneFieldAndKeepsTheOthers() throws Exception {
		createIndex("goods_update", "{}");
		insert("goods_update", "{'id':'1','title':'apple','price':3}", "{'id':'2','title':'pear','price':4}");
		assertTrue(service.updateDoc("goods_update", "1", json("{'price':5}")));

		// Only price changes, and id and title stay; document 2 is untouched.
		assertEquals(JSON.parseObject(json("{'id':'1','title':'apple','price':5}")), JSON.parseObject(service.getDoc("goods_update", "1")));
		assertEquals(JSON.parseObject(json("{'id':'2','title':'pear','price':4}")), JSON.parseObject(service.getDoc("goods_update", "2")));
	}

	@Test
	void deleteDocOnlyOnce() {
		createIndex("goods_delete", "{}");
		insert("goods_delete", "{'id':'1','title':'apple'}", "{'id':'2','title':'pear'}");
		assertTrue(service.deleteDoc("goods_delete", "1"));
		// The second delete of the same id finds nothing and returns false.
		assertFalse(service.deleteDoc("goods_delete", "1"));

		assertNull(service.getDoc("goods_delete", "1"));
		assertNotNull(service.getDoc("goods_delete", "2"));
	}

	@Test
	void searchSortsByFieldGeoAndNestedWithReturnFields() {
		List<SearchTerm> fruit = service.generateSearchTermList("cat", "fruit", SignEnum.eq, BoolEnum.should);
		List<SearchTerm> cheap = service.generateSearchTermList("price", "5", SignEnum.lt, BoolEnum.must);

		// The cheap fruit are 1, 2 and 3. Sorting by price ascending (1, 2, 3) gives 2, 3, 1, and
		// id,price leaves title out of every hit. The result is a JSON array string.
		String byPrice = service.search(GOODS, 1, 10, List.of(fruit, cheap), List.of(sortModel("price", "asc")), "id,price");
		assertEquals(List.of("2", "3", "1"), ids(byPrice));
		assertEquals(3, JSON.parseArray(byPrice).size());
		assertFalse(byPrice.contains("title"));
		assertTrue(byPrice.contains("\"price\":2"));
		// Price descending gives 1, 3, 2, and page 2 of size 1 is therefore 3.
		assertEquals(List.of("3"), ids(service.search(GOODS, 2, 1, List.of(fruit, cheap), List.of(sortModel("price", "desc")), "id")));

		List<SearchTerm> fruitNear = new ArrayList<>(fruit);
		fruitNear.add(service.generateSearchTerm("location", "31.23,121.47:100&km", SignEnum.exists, BoolEnum.must));
		// The expected order 3, 1, 2 follows distance from 31.23,121.47. Document 3 sits on that
		// point, 1 is a few kilometres away and 2 is in another city.
		assertEquals(List.of("3", "1", "2"),
				ids(service.search(GOODS, 1, 10, List.of(fruitNear, cheap), List.of(sortModel("geo:location", "asc")), "id")));

		List<SearchTerm> fruitRed = new ArrayList<>(fruit);
		fruitRed.add(service.generateSearchTerm("skus.color", "red", SignEnum.eq, BoolEnum.should));
		// Sorting on the smallest sku price overall would give 1 (1), 3 (5), 2 (10). The expected
		// 3, 2, 1 follows the red sku prices 5, 10 and 20, so the red colour term also filters the
		// nested sort.
		assertEquals(List.of("3", "2", "1"),
				ids(service.search(GOODS, 1, 10, List.of(fruitRed, cheap), List.of(sortModel("nested:skus.price", "asc")), "id")));
	}

	/** Matches goods 1 and 3: the text drops 5, the price 2, the neq 4 and the nested red sku 6. */
	private SearchCondition redAppleCondition() {
		List<SearchTerm> terms = new ArrayList<>();
		terms.add(service.generateSearchTerm("price", "2", SignEnum.gte, BoolEnum.must));
		terms.add(service.generateSearchTerm("cat", "tool", SignEnum.neq, BoolEnum.must_not));
		terms.add(service.generateSearchTerm("skus.color", "red", SignEnum.eq, BoolEnum.must));
		SearchCondition cond = new SearchCondition();
		cond.setIndex(GOODS);
		cond.setText("red apple");
		cond.setSearchTermList(List.of(terms));
		// With size 1, page 1 holds the pricier match 1 (price 3) and page 2 holds 3 (price 2).
		cond.setSortModelList(List.of(sortModel("price", "desc")));
		cond.setPage(1);
		cond.setSize(1);
		return cond;
	}

	/**
	 * Target bean for the typed search; only id, title and price are declared, and the test reads
	 * id and price.
	 */
	public static class Goods {
		public String id;
		public String title;
		public Integer price;
	}

	@Test
	void searchByConditionPagesBeansAndJson() throws Exception {
		SearchCondition cond = redAppleCondition();
		PackPage<Goods> first = service.search(cond, Goods.class);
		assertEquals(2L, first.getTotal());
		assertEquals(2, first.getPages());
		assertEquals(1, first.getPage());
		assertEquals(1, first.getSize());
		assertEquals(1, first.getList().size());
		assertEquals("1", first.getList().get(0).id);
		assertEquals(3, first.getList().get(0).price);

		cond.setPage(2);
		cond.setReturnFields("id,title");
		// A null class yields JSON objects, and returnFields trims each one to exactly id and
		// title.
		PackPage<JSONObject> second = service.search(cond, null);
		assertEquals(2L, second.getTotal());
		assertEquals(2, second.getPage());
		JSONObject doc = second.getList().get(0);
		assertEquals("3", doc.getString("id"));
		assertEquals(Set.of("id", "title"), doc.keySet());
	}

	@Test
	void countDataByCondCountsMatches() throws Exception {
		SearchCondition cond = redAppleCondition();
		assertEquals(2L, service.countDataByCond(cond));
		// Adds a term on skus.price 20, a price that only document 1's skus carry, which lowers
		// the count from 2 to 1.
		cond.getSearchTermList().get(0).add(service.generateSearchTerm("skus.price", "20", SignEnum.neq, BoolEnum.must_not));
		assertEquals(1L, service.countDataByCond(cond));
	}

	@Test
	void searchByBuilderSortsAndReturnsFields() {
		List<SortBuilder> sorts = List.of(SortBuilders.fieldSort("price").order(SortOrder.DESC));
		// Price descending over the cheap fruit is 1, 3, 2, and page 1 of size 2 keeps 1 and 3.
		List<Map> result = service.searchByBuilder(GOODS, 1, 2, QueryBuilders.boolQuery()
				.must(QueryBuilders.termQuery("cat", "fruit")).must(QueryBuilders.rangeQuery("price").lt(5)), sorts, "id,price");
		assertEquals(List.of("1", "3"), ids(result));
		assertEquals(Set.of("id", "price"), result.get(0).keySet());
	}

	@Test
	void searchSortCustOrdersByScoreAndSortScoreWithReturnFields() {
		BoolQueryBuilder cheapFruit = QueryBuilders.boolQuery()
				.must(QueryBuilders.termQuery("cat", "fruit")).must(QueryBuilders.rangeQuery("price").lt(5));
		// The term and range queries score the three cheap fruit alike. The expected order 2, 3, 1
		// therefore follows their sortScore of 0.9, 0.5 and 0.1.
		List<Map> result = service.searchSortCust(GOODS, 1, 10, cheapFruit, null, "id,title", new BigDecimal("0.5"));
		assertEquals(List.of("2", "3", "1"), ids(result));
		assertEquals(Set.of("id", "title"), result.get(0).keySet());
		// Passing null instead of the BigDecimal still returns all three matches.
		assertEquals(3, service.searchSortCust(GOODS, 1, 10, cheapFruit, null, "id", null).size());
	}

	@Test
	void dropIndexRemovesIt() {
		createIndex("goods_drop", "{}");
		insert("goods_drop", "{'id':'1','title':'apple'}");
		assertTrue(service.dropIndex("goods_drop"));
		assertFalse(runner.indexExists("goods_drop"));
		// Once the index is gone, getDoc throws instead of returning null as it does for a missing
		// id.
		assertThrows(ElasticsearchException.class, () -> service.getDoc("goods_drop", "1"));
	}
}
