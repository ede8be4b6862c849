/*
 * Wraps an injected Elasticsearch RestHighLevelClient to fetch, index, update and delete
 * documents, drop indices, count, and run paged searches. Search conditions arrive as lists of
 * SearchTerm and SortModel objects. They are turned into a BoolQueryBuilder, either through
 * buildQueryBuilder and convertQueryBuilder or through getBoolQueryBuilder, and into SortBuilder
 * lists through the buildSortBuilderList overloads. Each search then applies from/size paging and
 * optional source filtering, and converts hits to JSONObject maps through parseJsonList. Write and
 * get requests use the index name as both index and mapping type, and every request shares one
 * RequestOptions constant. Some methods log an IOException and return null or false, while
 * addDocs, updateDoc, search(SearchCondition, Class) and countDataByCond throw to the caller.
 */
package com.zalvilor.es.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalvilor.es.entity.PackPage;
import com.zalvilor.es.entity.SearchCondition;
import com.zalvilor.es.entity.SearchTerm;
import com.zalvilor.es.entity.SortModel;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.get.MultiGetItemResponse;
import org.elasticsearch.action.get.MultiGetRequest;
import org.elasticsearch.action.get.MultiGetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.GeoDistanceQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.GeoDistanceSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@RefreshScope
@Service
public class EsHighLevelService {
	
	private final static Logger logger = LoggerFactory.getLogger(EsHighLevelService.class);
    /**
     * Every request in this class goes through this single client, so its configuration (hosts,
     * credentials) is defined wherever the bean is created.
     */
    @Autowired
    private  RestHighLevelClient highLevelClient;
    
    /**
     * Three seconds, applied as the server-side timeout for bulk, update, delete and the first
     * three search methods; getDoc, multiGetDoc, addDoc, countDataByCond and searchSortCust send
     * no timeout.
     */
    private static final long EXPIRED_MILLISECOND = 3000;
    /**
     * Read once when the class loads; it is null when the environment variable is not set.
     */
    private static final String PRIMARY_FIRST = System.getenv("PRIMARY_FIRST");
    
    /**
     * The default options are shared by every client call, so changing headers or limits here
     * affects all of them at once.
     */
    private static final RequestOptions COMMON_OPTIONS = RequestOptions.DEFAULT;

    /**
     * 通过id获取文档，通过文档id索引数据
     *
     * @param index 索引名称
     * @param id    文档id
     * @return 返回查询到数据
     */
    public  String getDoc(String index, String id) {
        // The get request uses the newer index-only constructor with id, unlike the write methods,
        // which also pass the index as a type.
        GetRequest request = new GetRequest(index).id(id);
        GetResponse response = null;
        try {
        	response = highLevelClient.get(request, COMMON_OPTIONS);
        } catch (IOException e) {
        	logger.error("EsHighLevelService.getDoc error:", e);
        }
        // The response stays null only when the call threw an IOException, so the caller gets null
        // instead of an exception for transport failures.
        if(response==null ) {
        	return null;
        }
        return response.getSourceAsString();
    }
    
    
    /**
     * 批量通过id获取文档
     *
     * @param index 索引名称
     * @param ids    文档id数组
     * @return 返回查询到数据
     */
    public  String multiGetDoc(String index,String... ids){
    	MultiGetRequest request = new MultiGetRequest();
		for (String id : ids) {
			// Each id becomes one item against the same index, with the index name repeated as the
			// type, so all ids must live in that one index.
			request.add(new MultiGetRequest.Item(index, index, id));
		}
		MultiGetResponse response = null;
        try {
        	response = highLevelClient.mget(request, COMMON_OPTIONS);
        }catch (IOException e) {
        	logger.error("EsHighLevelService.multiGetDoc error:", e);
        }
		if(response==null) {
			return null;
		}
		List<JSONObject> dataList = new ArrayList<JSONObject>();
        for (MultiGetItemResponse multiGetItemResponse : response) {
			// Items that failed are mapped to a null source and dropped, as are items whose source
			// string is null, so the output can be shorter than ids with no marker of which ids
			// were missing.
			String source = multiGetItemResponse.isFailed() ? null : multiGetItemResponse.getResponse().getSourceAsString();
			if(null!=source) {
				dataList.add(JSONObject.parseObject(source));
			}
		}
        // ArrayList.toString joins the JSONObject strings inside brackets, so two hits give
        // "[{...}, {...}]" and no hits give "[]"; the result is JSON text, not a serialized list
        // object.
        return dataList.toString();
    }
    /**
     * 添加文档
     * @param index 索引名称
     * @param id 添加文档id
     * @param json 添加数据
     * @return boolean true成功，false失败
     */
    public  boolean addDoc(String index, String id, String json) {
    	boolean result = false;
    	// The same IndexRequest serves both as the partial document and as the upsert body, so a
    	// missing id is created with the full JSON and an existing one has these fields merged in.
    	IndexRequest indexRequest = new IndexRequest(index, index, id).source(json, XContentType.JSON);
    	UpdateRequest request = new UpdateRequest(index, index, id).doc(indexRequest).upsert(indexRequest);
    	UpdateResponse response  = null ;
		try {
			response = highLevelClient.update(request, COMMON_OPTIONS);
        	// CREATED (new document), UPDATED (fields changed) and NOOP (merge changed nothing)
        	// all count as success; any other result, or an IOException, leaves result false.
        	if(response.getResult() == DocWriteResponse.Result.CREATED){
                result = true;
            }else if(response.getResult() == DocWriteResponse.Result.UPDATED){
                result = true;
            }else if(response.getResult() == DocWriteResponse.Result.NOOP){
                result = true;
            }
		} catch (IOException e) {
			logger.error("EsHighLevelService.addDoc error:", e);
		}
		return result;
    }
    /**
     * 批量添加文档
     * @param index
     * @param idName
     * @param docList
     * @return boolean true成功，false失败
     * @throws Exception
     */
    public  boolean addDocs(String index, String idName, List<JSONObject> docList) throws Exception{
    	// Unlike the single-document methods, failures of the bulk call itself are thrown to the
    	// caller rather than logged.
    	TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
    	BulkRequest bulkRequest = new BulkRequest();
    	bulkRequest.timeout(timeValue);
		// When no id field name is given, each document's "id" property supplies its document id.
		idName = StringUtils.isEmpty(idName) ? "id" : idName;
		for(JSONObject doc : docList) {
			String id = doc.getString(idName);
			// A single document without an id aborts the whole batch before any request is sent,
			// so nothing from docList is indexed; docList itself must not be null.
			if(StringUtils.isEmpty(id)) {
				return false;
			}
			// WriteMapNullValue keeps null-valued keys in the JSON, so a field set to null is
			// stored as an explicit null rather than left out of the source.
			String source = JSONObject.toJSONString(doc,SerializerFeature.WriteMapNullValue);
			bulkRequest.add(new IndexRequest(index,index, id).source(source,XContentType.JSON));
		}
		BulkResponse response = highLevelClient.bulk(bulkRequest, COMMON_OPTIONS);
		// Returns true only when no bulk item failed; a partial failure gives false without saying
		// which documents were rejected.
		return !response.hasFailures();
    }
    /**
     * 批量添加文档，json数组字符串
     * @param index
     * @param idName
     * @param json
     * @return boolean true成功，false失败
     * @throws Exception
     */
    public  boolean addDocs(String index, String idName, String json) throws Exception{
		// The JSON text must be an array of objects, for example
		// "[{\"id\":\"1\"},{\"id\":\"2\"}]"; each element becomes one JSONObject for the list
		// overload.
		List<JSONObject> docList = JSON.parseArray(json,JSONObject.class);
		if(null!=docList) {
			// The entire payload is written to the info log, so large batches produce equally
			// large log lines.
			logger.info("EsHighLevelService.addDocs; index="+index+"; idName="+idName+"; json="+json);
		}
		return addDocs(index, idName, docList);
		
    }
    
    /**
     * 更新文档
     * @param index
     * @param id
     * @param json
     * @return boolean true成功，false失败
     */
    public  boolean updateDoc(String index, String id, String json) throws Exception {
    	TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
    	IndexRequest indexRequest = new IndexRequest(index, index, id).source(json, XContentType.JSON);
    	// Unlike addDoc there is no upsert here, so the target document must already exist and the
    	// call only merges fields into it.
    	UpdateRequest request = new UpdateRequest(index, index, id).timeout(timeValue).doc(indexRequest);
    	UpdateResponse updateResponse = highLevelClient.update(request, COMMON_OPTIONS);
    	ReplicationResponse.ShardInfo shardInfo = updateResponse.getShardInfo();
    	int failed = 0;
    	// Shard info is checked first: any shard failure throws an Exception whose message joins
    	// every reason as "reason1; reason2; ", before the result is looked at.
    	if (null != shardInfo) {
            ReplicationResponse.ShardInfo.Failure[] failures = shardInfo.getFailures();
            if (null != failures && 0 < failures.length) {
                StringBuilder reason = new StringBuilder();
                for (ReplicationResponse.ShardInfo.Failure f : failures) {
                    reason.append(f.reason() + "; ");
                }
                throw new Exception(reason.toString());
            }
            failed = shardInfo.getFailed();
        }
        // True when the result is UPDATED or when no shard reported a failure; a NOOP update with
        // zero failed shards therefore also returns true.
        return updateResponse.getResult() == DocWriteResponse.Result.UPDATED || 0 == failed ;
    } 
    /**
     * 删除文档
     * @param index
     * @param id
     * @return boolean true成功，false失败
     */
    public  boolean deleteDoc(String index, String id) {
    	logger.info("EsHighLevelService.deleteDoc; index="+index+"; id="+id);
    	TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
    	// The type is set to the index name to match how addDoc and addDocs wrote the document.
    	DeleteRequest request = new DeleteRequest(index).type(index).id(id).timeout(timeValue);
    	DeleteResponse deleteResponse = null;
		try {
			deleteResponse = highLevelClient.delete(request, COMMON_OPTIONS);
		} catch (IOException e) {
			logger.error("EsHighLevelService.deleteDoc error:", e);
		}
		if(deleteResponse==null) {
			return false;
		}
        // Only DELETED counts as success, so deleting an id that does not exist returns false,
        // just as an IOException does.
        return DocWriteResponse.Result.DELETED == deleteResponse.getResult();
    }
    /**
     * 带有分页，排序，查询条件的搜索
     * @param index 索引名字
     * @param page 第几页数据
     * @param size 每页的容量
     * @param searchTermList 搜索条件
     * @param sortModelList 排序条件
     * @param returnFields 返回字段，多个用逗号隔开
     * @return
     */
    public  String search(String index, Integer page, Integer size,
			List<List<SearchTerm>> searchTermList, List<SortModel> sortModelList, String returnFields) {
    	// Every term from every group is collected here so the geo and nested sort builders can
    	// later read their coordinates and filters from the query terms.
    	List<SearchTerm> allTerms = new ArrayList<SearchTerm>();
    	BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
    	for (List<SearchTerm> andTerms : searchTermList) {
    		// Each inner list gets its own bool query; buildQueryBuilder is called with isShould
    		// true, so positive terms become should clauses while neq, nex and nem become
    		// must_not.
    		BoolQueryBuilder andQueryBuilder = QueryBuilders.boolQuery();
    		for (SearchTerm term : andTerms) {
    			buildQueryBuilder(andQueryBuilder,term.getField(),term.getValue(),term.getSign().name(),true);
    		}
    		// With several groups, each group's bool becomes a must clause, so every group has to
    		// match; with one group its bool is used directly. In both cases a group with no must
    		// clause only needs one of its should clauses to match.
    		if(1 < searchTermList.size()) {
    			queryBuilder.must(andQueryBuilder);
    		}else {
    			queryBuilder = andQueryBuilder;
    		}
    		allTerms.addAll(andTerms);
    	}
    	
        TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
        SearchSourceBuilder requestBuilder = new SearchSourceBuilder().timeout(timeValue).query(queryBuilder);
        
        // The request keeps a reference to requestBuilder, so the sorts, paging and source
        // filtering added below still reach the search even though they are set after this line.
        SearchRequest request   = new SearchRequest(index).source(requestBuilder) ;
    	
    	List<SortBuilder> sortBuilderList = null;
    	if (null != sortModelList && !sortModelList.isEmpty()) {
    		sortBuilderList = new ArrayList<SortBuilder>();
			for (SortModel sort : sortModelList) {
				// The three-argument overload is used because only it understands "geo:" and
				// "nested:" prefixes, and those need allTerms.
				buildSortBuilderList(sortBuilderList, sort, allTerms);
			}
    	}
    	if(null != sortBuilderList) {
    		for (SortBuilder sortBuilder : sortBuilderList) {
    			requestBuilder.sort(sortBuilder);
    		}
    	}
        // Pages are 1-based: page 3 with size 20 gives from = 40, so hits 41 to 60 are returned;
        // page 0 would yield a negative offset.
        int startIndex = (page - 1) * size;
        requestBuilder.size(size).from(startIndex);
        if (!StringUtils.isEmpty(returnFields)) {
            // The comma-separated names become source includes with no excludes, so "title,price"
            // returns only those two fields of each hit.
            requestBuilder.fetchSource(returnFields.split(","), null);
        }
        String result = null;
        
        try {
        	SearchResponse search = highLevelClient.search(request, COMMON_OPTIONS);
            SearchHits searchHits = search.getHits();
            SearchHit[] hits = searchHits.getHits();
            // On any exception result stays null, so callers cannot tell a failed search from a
            // missing result except through the log.
            result = JSONObject.toJSONString(parseJsonList(hits));
        } catch (Exception e) {
        	if (e instanceof InvocationTargetException || e instanceof IllegalAccessException) {
                logger.error("es解析实体出错" + "_" + searchTermList + "_" +  e.getMessage(), e);
             } else {
                logger.error("es查询出错" + "_" + searchTermList + "_" +  e.getMessage(), e);
             }
        }
    	
        return result;
    }
    /**
     * Returns null for a null condition or an empty term list; otherwise it returns a PackPage
     * holding the page data, total hits and page count, or it throws.
     */
    public   <T> PackPage search(SearchCondition cond, Class<T> beanType) throws Exception {
    	
    	if (cond == null) {
			return null;
		}
    	String index = cond.getIndex();
    	
    	List<List<SearchTerm>> orTermsList = cond.getSearchTermList();
		if (null != orTermsList && !orTermsList.isEmpty()) {
			
			// Unlike the string-based search, getBoolQueryBuilder ANDs every term of every group
			// together and adds the optional free-text phrase match.
			BoolQueryBuilder queryBuilder = getBoolQueryBuilder(cond);
			if (null == queryBuilder) {
				return null;
			}
			
	        TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
	        SearchSourceBuilder requestBuilder = new SearchSourceBuilder().timeout(timeValue).query(queryBuilder);
	        SearchRequest request   = new SearchRequest(index).source(requestBuilder) ;
        	List<SortBuilder> sortBuilderList = null;
        	List<SortModel> sortModelList = cond.getSortModelList();
			if (null != sortModelList && !sortModelList.isEmpty()) {
				sortBuilderList = new ArrayList<SortBuilder>();
				for (SortModel sort : sortModelList) {
					// The two-argument sort overload takes the field literally and attaches only
					// the SortModel's own nested sort, so "geo:" or "nested:" prefixes are not
					// interpreted here.
					buildSortBuilderList(sortBuilderList, sort);
				}
			}
		    if(null != sortBuilderList) {
		    	for (SortBuilder sortBuilder : sortBuilderList) {
		    		requestBuilder.sort(sortBuilder);
		    	}
		    }
            // The same 1-based paging as the other searches: page 2 with size 10 gives from = 10.
            int startIndex = (cond.getPage()-1) * cond.getSize();
            requestBuilder.size(cond.getSize()).from(startIndex);
            String returnFields = cond.getReturnFields();
            if (!StringUtils.isEmpty(returnFields)) {
            	requestBuilder.fetchSource(returnFields.split(","), null);
            }
            PackPage<T> result = new  PackPage<T>();
            // Total and pages start at zero so that a response without a hits array still returns
            // a well-formed, empty page.
            result.setTotal(0L);
            result.setPages(0);
            
            try {
            	SearchResponse search = highLevelClient.search(request, COMMON_OPTIONS);
                SearchHits searchHits = search.getHits();
                SearchHit[] hits = searchHits.getHits();
                List<JSONObject> resultList = new ArrayList<JSONObject>();
                if(!Objects.isNull(hits)){
                	for (SearchHit searchHit : hits) {
                		// Each hit's source map is copied key by key into a JSONObject, matching
                		// the parsing done in parseJsonList.
                		Map<String,Object> sourceMap = searchHit.getSourceAsMap();
                		JSONObject object = new JSONObject();
                		for(String field : sourceMap.keySet()){
                			object.put(field, sourceMap.get(field));
                		}
                        resultList.add(object);
                    }
                	long total = searchHits.getTotalHits();
                	// Dividing by a Double makes the division floating point so ceil can round up:
                	// 45 hits with size 20 gives 2.25, so 3 pages. With size 0, zero hits give
                	// NaN, cast to 0, and any hits give Infinity, cast to Integer.MAX_VALUE.
                	int pages = (int) Math.ceil(total / Double.valueOf(cond.getSize()));
                	if (null != beanType) {
        				// The maps are serialized back to JSON and parsed as beanType so fastjson
        				// binds fields by name; without a bean type the raw JSONObject list is
        				// returned through an unchecked cast.
        				result.setList(JSONObject.parseArray(JSONObject.toJSONString(resultList), beanType));
        			} else {
        				result.setList((List<T>) resultList);
        			}
                	result.setTotal(total);
                	result.setPages(pages);
                }
            	
            } catch (Exception e) {
            	 if (e instanceof InvocationTargetException || e instanceof IllegalAccessException) {
                     logger.error("es解析实体出错msg:{},e:{}", e.getMessage(), e);
                 } else {
                     logger.error("es解析实体出错msg:{},e:{}", e.getMessage(), e);
                 }
            	// Every failure is rethrown as a plain Exception whose message embeds the original
            	// exception's toString; the original is not attached as the cause.
            	throw new Exception("es解析实体出错msg:"+e);
            }
            // Page and size are set only on success, since any failure has already thrown.
            result.setSize(cond.getSize());
			result.setPage(cond.getPage());
            return result;
		}
		return null;
    }

	/**
	 * 根据查询条件汇总数据条数
	 * @param cond
	 * @return
	 * @throws Exception
	 */
	public Long countDataByCond(SearchCondition cond)throws Exception {
		if (cond == null) {
			return null;
		}
    	String index = cond.getIndex();
    	List<List<SearchTerm>> orTermsList = cond.getSearchTermList();
		if (null != orTermsList && !orTermsList.isEmpty()) {
			BoolQueryBuilder queryBuilder = getBoolQueryBuilder(cond);
			if (null == queryBuilder) {
				return null;
			}
			// A count needs only the query, so no timeout, paging, sorting or source filtering is
			// set, which keeps the count consistent with what search(SearchCondition, Class)
			// matches.
			SearchSourceBuilder requestBuilder = new SearchSourceBuilder().query(queryBuilder);
			try {
				CountRequest request = new CountRequest(index).source(requestBuilder);
				CountResponse countResponse = highLevelClient.count(request, COMMON_OPTIONS);
				return countResponse.getCount();
			} catch (Exception e) {
				if (e instanceof InvocationTargetException || e instanceof IllegalAccessException) {
					logger.error("es根据条件汇总数据条数异常:{},e:{}", e.getMessage(), e);
				} else {
					logger.error("es根据条件汇总数据条数异常:{},e:{}", e.getMessage(), e);
				}
				throw new Exception("es根据条件汇总数据条数异常:" + e);
			}
		}
		// The same null return as the term-list guard in search, so callers must handle null as
		// "no conditions", which is distinct from a count of zero.
		return null;
	}
    private BoolQueryBuilder getBoolQueryBuilder(SearchCondition cond) {
    	List<List<SearchTerm>> searchList = cond.getSearchTermList();
		if (null == searchList || searchList.isEmpty()) {
			return null;
		}
        // All clauses go into one bool as must or must_not, so the outer list grouping is
        // flattened and every term must hold; this differs from the string-based search, where
        // group members are alternatives.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        String text = cond.getText();
        if(!StringUtils.isEmpty(text)) {
        	// The free text must match as a phrase in at least one of the fixed fields; slop 80
        	// lets its words sit up to 80 positions apart, which makes the phrase match very
        	// loose.
        	queryBuilder.must(QueryBuilders.multiMatchQuery(text, "aliasTitle", "title", "goodsId", "id", "goodsSign")
			.type(MultiMatchQueryBuilder.Type.PHRASE).slop(80));
        }
        
    	for (List<SearchTerm> orTerms : searchList) {
    		for (SearchTerm queryTerm : orTerms) {
    			String field = queryTerm.getField();
            	String value = queryTerm.getValue();
            	SearchTerm.SignEnum condition = queryTerm.getSign();
            	// Terms without a field are skipped silently, and so are signs not listed for
            	// their branch (for example prefix or exists on a dotted field).
            	if (!StringUtils.isEmpty(field)) {
            		// A dotted field is treated as nested unless it contains "keyword":
            		// "sku.price" is queried inside nested path "sku", while "title.keyword" stays
            		// a plain field. Only the first segment becomes the path, so "a.b.c" uses path
            		// "a".
            		if (field.indexOf(".") > 0 && field.indexOf("keyword") == -1) {
            			String path = field.split("\\.")[0];
                		if(SearchTerm.SignEnum.eq.equals(condition)) {
                			// eq splits the value on commas into a terms query, so "1,2,3" matches
                			// a document holding any of the three values; value must not be null.
                			queryBuilder.must(QueryBuilders.nestedQuery(path,QueryBuilders.termsQuery(field, value.split(",")), ScoreMode.None));
                		}else if(SearchTerm.SignEnum.lt.equals(condition)) {
                			queryBuilder.must(QueryBuilders.nestedQuery(path,QueryBuilders.rangeQuery(field).lt(value), ScoreMode.None));
                		}else if(SearchTerm.SignEnum.lte.equals(condition)) {
                			queryBuilder.must(QueryBuilders.nestedQuery(path,QueryBuilders.rangeQuery(field).lte(value), ScoreMode.None));
                		}else if(SearchTerm.SignEnum.gt.equals(condition)) {
                			queryBuilder.must(QueryBuilders.nestedQuery(path,QueryBuilders.rangeQuery(field).gt(value), ScoreMode.None));
                		}else if(SearchTerm.SignEnum.gte.equals(condition)) {
                			queryBuilder.must(QueryBuilders.nestedQuery(path,QueryBuilders.rangeQuery(field).gte(value), ScoreMode.None));
                		}else if(SearchTerm.SignEnum.neq.equals(condition)) {
                			// A single value uses a term query and several use a terms query; both
                			// are must_not, so a document holding any listed value is excluded.
                			String[] values = value.split(",");
        	    			if (1 == values.length) {
        	    				queryBuilder.mustNot(QueryBuilders.nestedQuery(path,QueryBuilders.termQuery(field, value), ScoreMode.None));
        	    			} else {
        	    				queryBuilder.mustNot(QueryBuilders.nestedQuery(path,QueryBuilders.termsQuery(field, values), ScoreMode.None));
        	    			}
                		}
            		}else {
            			if(SearchTerm.SignEnum.eq.equals(condition)) {
                			queryBuilder.must(QueryBuilders.termsQuery(field, value.split(",")));
                		}else if(SearchTerm.SignEnum.lt.equals(condition)) {
                			queryBuilder.must(QueryBuilders.rangeQuery(field).lt(value));
                		}else if(SearchTerm.SignEnum.lte.equals(condition)) {
                			queryBuilder.must(QueryBuilders.rangeQuery(field).lte(value));
                		}else if(SearchTerm.SignEnum.gt.equals(condition)) {
                			queryBuilder.must(QueryBuilders.rangeQuery(field).gt(value));
                		}else if(SearchTerm.SignEnum.gte.equals(condition)) {
                			queryBuilder.must(QueryBuilders.rangeQuery(field).gte(value));
                		}else if(SearchTerm.SignEnum.prefix.equals(condition)) {
                			// Prefix and phrase values are lowercased before querying, so they
                			// only match fields whose indexed terms are lowercase; eq and neq send
                			// the value unchanged.
                			queryBuilder.must(QueryBuilders.prefixQuery(field, value.toLowerCase()));
                		}else if(SearchTerm.SignEnum.phrase.equals(condition)) {
                			queryBuilder.must(QueryBuilders.matchPhraseQuery(field, value.toLowerCase()));
                		} else if(SearchTerm.SignEnum.neq.equals(condition)) {
                			String[] values = value.split(",");
        	    			if (1 == values.length) {
        	    				queryBuilder.mustNot(QueryBuilders.termQuery(field, value));
        	    			} else {
        	    				queryBuilder.mustNot(QueryBuilders.termsQuery(field, values));
        	    			}
                		} else if(SearchTerm.SignEnum.exists.equals(condition)) {
                			// exists takes no value, so it is the one sign here that works with an
                			// empty value.
                			queryBuilder.must(QueryBuilders.existsQuery(field));
                		}
            		}
            	}
			}
    	}
    	return queryBuilder;
	}

    /**
     * The caller builds the query and sorts; this method only adds the timeout, 1-based paging and
     * source filtering, and returns null on failure but an empty list when nothing matched.
     */
    public  List<Map> searchByBuilder(String index, Integer page, Integer size,
    		BoolQueryBuilder queryBuilder,List<SortBuilder> sortBuilderList, String returnFields){
        TimeValue timeValue = TimeValue.timeValueMillis(EXPIRED_MILLISECOND);
        SearchSourceBuilder requestBuilder = new SearchSourceBuilder().timeout(timeValue).query(queryBuilder);
        SearchRequest request = new SearchRequest(index).source(requestBuilder);
		if(null != sortBuilderList) {
			for (SortBuilder sortBuilder : sortBuilderList) {
				requestBuilder.sort(sortBuilder);
			}
		}
        // Same paging rule as the other searches: from = (page - 1) * size.
        int startIndex = (page - 1) * size;
        requestBuilder.size(size).from(startIndex);
        if (!StringUtils.isEmpty(returnFields)) {
            requestBuilder.fetchSource(returnFields.split(","), null);
        }
        
        
        List<Map> resultList = new ArrayList<Map>();
        try {  
            SearchResponse search = highLevelClient.search(request, COMMON_OPTIONS);
            SearchHits searchHits = search.getHits();
            SearchHit[] hits = searchHits.getHits();
            resultList = parseJsonList(hits);
        } catch (Exception e) {
            if (e instanceof InvocationTargetException || e instanceof IllegalAccessException) {
                logger.error("es解析实体出错" + "_" + resultList + "_" +  e.getMessage(), e);
             } else {
                logger.error("es查询出错" + "_" + resultList + "_" +  e.getMessage(), e);
             }
            return null;
        }

        return resultList;
    }
    
    /**
     * Each hit's source is copied into a JSONObject, which is itself a Map, so the result can be
     * serialized by fastjson or used as a plain map list.
     */
    private  List<Map> parseJsonList(SearchHit[] hits) {
        List<Map> resultList = new ArrayList<>();
        for (SearchHit searchHit : hits) {
             //解析对象
        	Map<String,Object> sourceMap = searchHit.getSourceAsMap();
        	JSONObject object = new JSONObject();
    		for(String field : sourceMap.keySet()){
    			object.put(field, sourceMap.get(field));
    		}
             resultList.add(object);
        		
        }
        return resultList;
    }
    
    /**
     * The sign is lowercased first, so enum names such as "NEQ" and raw strings behave the same;
     * an empty sign adds nothing.
     */
    private  void buildQueryBuilder(BoolQueryBuilder queryBuilder, String field, String value, String sign, boolean isShould) {
    	if (StringUtils.isEmpty(sign)) {
            return;
        }
    	sign = sign.toLowerCase();
        // neq, nex and nem are always must_not clauses, whatever isShould says: neq excludes the
        // listed values, nex excludes documents having the field, and nem is the negation of em.
        if (sign.equals("neq")) {
			String[] values = value.split(",");
			if (1 == values.length) {
				queryBuilder.mustNot(QueryBuilders.termQuery(field, value));
			} else {
				queryBuilder.mustNot(QueryBuilders.termsQuery(field, values));
			}
		} else if (sign.equals("nex")) {
			queryBuilder.mustNot(QueryBuilders.existsQuery(field));
		} else if (sign.equals("nem")) {
			queryBuilder.mustNot(QueryBuilders.termQuery(field, ""));
		} else {
			// All other signs go through convertQueryBuilder and become should or must depending
			// on isShould; a null result (empty field or value, or an unknown sign) adds nothing.
			QueryBuilder termsQueryBuilder = convertQueryBuilder(field, value, sign, false);
			if (null != termsQueryBuilder) {
				if (isShould) {
					queryBuilder.should(termsQueryBuilder);
				} else {
					queryBuilder.must(termsQueryBuilder);
				}
			}
		}
	}
    
	/**
	 * sign种类：text,eq,lt,lte,gt,gte,nested:text,nested:eq,nested:lt,nested:lte,nested:gt,nested:gte,nested:ex,nested:em,ex,em
	 * , ex-exists, em-empty
	 * @param field
	 * @param value
	 * @param sign
	 * @return
	 */
	private QueryBuilder convertQueryBuilder(String field, String value, String sign, boolean isSort) {
    	// Because && binds tighter than ||, this returns null when the field is empty, when the
    	// sign is empty, or when the value is empty and the sign is not one of nested:ex,
    	// nested:em, ex or em. That check uses the sign as received, before it is lowercased
    	// below.
    	if (StringUtils.isEmpty(field) || !("nested:ex".equals(sign) || "nested:em".equals(sign) || "ex".equals(sign) || "em".equals(sign)) && StringUtils.isEmpty(value) || StringUtils.isEmpty(sign)) {
            return null;
        }
    	
    	sign = sign.toLowerCase();
    	String[] signArr = sign.split(":");
    	String[] fieldArr = field.split("\\.");
    	StringBuilder path = new StringBuilder();
    	// A sign like "nested:eq" is nested; the path is every field segment except the last, so
    	// "a.b.c" gives path "a.b". A nested field must therefore contain a dot, or the substring
    	// below fails on an empty path.
    	boolean isNested = (2 == signArr.length && "nested".equals(signArr[0]));
    	if (isNested) {
			for (int i = 0; i < fieldArr.length-1; i++) {
				path.append(fieldArr[i]).append(".");
			}
			path = new StringBuilder(path.substring(0, path.length()-1));
    	    sign = signArr[1];
    	}
    	QueryBuilder queryBuilder = null;
        if ("text".equals(sign)) {
            queryBuilder = QueryBuilders.matchQuery(field, value.toLowerCase());
        } else if ("eq".equals(sign)) {
			// A comma-separated value becomes a terms query (any value matches) and a single value
			// a term query, for example "5" versus "5,6".
			String[] values = value.split(",");
			if (1 == values.length) {
				queryBuilder = QueryBuilders.termQuery(field, value);
			} else {
				queryBuilder = QueryBuilders.termsQuery(field, values);
			}
        } else if ("lt".equals(sign)) {
        	queryBuilder = QueryBuilders.rangeQuery(field).lt(value);
        } else if ("lte".equals(sign)) {
        	queryBuilder = QueryBuilders.rangeQuery(field).lte(value);
        } else if ("gt".equals(sign)) {
        	queryBuilder = QueryBuilders.rangeQuery(field).gt(value);
        } else if ("gte".equals(sign)) {
        	queryBuilder = QueryBuilders.rangeQuery(field).gte(value);
        } else if ("prefix".equals(sign)) {
        	queryBuilder = QueryBuilders.prefixQuery(field, value.toLowerCase());
        } else if ("ex".equals(sign)) {
        	queryBuilder = QueryBuilders.existsQuery(field);
        } else if ("phrase".equals(sign)) {
			queryBuilder = QueryBuilders.matchPhraseQuery(field, value.toLowerCase());
        } else if ("em".equals(sign)) {
        	// em matches documents whose field holds the empty-string term; nem in
        	// buildQueryBuilder negates the same query.
        	queryBuilder = QueryBuilders.termQuery(field, "");
        }
        // For sorting, the bare inner query is returned, because NestedSortBuilder applies its
        // filter inside the nested path itself; for searching, the query is wrapped in a nested
        // query on the computed path with scoring ignored.
        if (isNested && !isSort) {
        	queryBuilder = QueryBuilders.nestedQuery(path.toString(),queryBuilder,ScoreMode.None);
        }
		return queryBuilder;
	}
	
	/**
	 * Wraps a single term in a list, ready to be used as one group in a term list.
	 */
	public List<SearchTerm> generateSearchTermList(String field, String value, SearchTerm.SignEnum sign, SearchTerm.BoolEnum boolType) {
		List<SearchTerm> searchTerms = Lists.newArrayList();
		searchTerms.add(generateSearchTerm(field, value, sign, boolType));
		return searchTerms;
	}

	/**
	 * Applies the same value and sign to each listed field; as a group in the string-based search,
	 * where terms are should clauses, a match on any field satisfies it.
	 */
	public List<SearchTerm> generateSearchTermList(String value, SearchTerm.SignEnum sign, SearchTerm.BoolEnum boolType, String... fields) {
		List<SearchTerm> searchTerms = Lists.newArrayList();
		for (String field : fields) {
			searchTerms.add(generateSearchTerm(field, value, sign, boolType));
		}
		return searchTerms;
	}

	/**
	 * One term per value on the same field, so that within a should group any of the values can
	 * match.
	 */
	public List<SearchTerm> generateOrvValuesSearchTermList(String field, SearchTerm.SignEnum sign, SearchTerm.BoolEnum boolType, String... values) {
		List<SearchTerm> searchTerms = Lists.newArrayList();
		for (String value : values) {
			searchTerms.add(generateSearchTerm(field, value, sign, boolType));
		}
		return searchTerms;
	}

	/**
	 * Empty strings and null arguments are skipped, so those SearchTerm properties keep whatever
	 * defaults the class gives them; for the enum arguments isEmpty is true only when they are
	 * null.
	 */
	public SearchTerm generateSearchTerm(String field, String value, SearchTerm.SignEnum sign, SearchTerm.BoolEnum boolType) {
		SearchTerm searchTerm = new SearchTerm();
		if (!StringUtils.isEmpty(field)) {
			searchTerm.setField(field);
		}
		if (!StringUtils.isEmpty(value)) {
			searchTerm.setValue(value);
		}
		if (!StringUtils.isEmpty(sign)) {
			searchTerm.setSign(sign);
		}
		if (!StringUtils.isEmpty(boolType)) {
			searchTerm.setBoolType(boolType);
		}
		return searchTerm;
	} 
	
	/**
	 * The sort direction is uppercased and passed to SortOrder.valueOf, so "asc" or "desc" work,
	 * while any other text throws IllegalArgumentException; an empty field or direction adds no
	 * sort.
	 */
	private  void buildSortBuilderList(List<SortBuilder> sortBuilderList,SortModel sort) {
		String sortField = sort.getSortField();
    	String sortBy = sort.getSortBy();
    	if (StringUtils.isEmpty(sortField) || StringUtils.isEmpty(sortBy)) {
			return;
		}
        FieldSortBuilder fieldSortBuilder = SortBuilders.fieldSort(sortField).order(SortOrder.valueOf(sortBy.toUpperCase()));
        // A nested sort prepared by the caller on the SortModel is attached unchanged; no term
        // filters are derived here.
        if(null != sort.getNestedSort()) {
        	fieldSortBuilder.setNestedSort(sort.getNestedSort());
        }
        sortBuilderList.add(fieldSortBuilder);
	}
	/**
	 * The sort field may carry a prefix: "geo:location" sorts by distance from the point given in
	 * the query term on that field, and "nested:sku.price" sorts on a nested field filtered by
	 * matching terms.
	 */
	private void buildSortBuilderList(List<SortBuilder> sortBuilderList, SortModel sort, List<SearchTerm> terms) {
		String sortField = sort.getSortField();
		String sortBy = sort.getSortBy();
		String sign = "";
		if (StringUtils.isEmpty(sortField) || StringUtils.isEmpty(sortBy)) {
			return;
		}
		String[] sortArray = sortField.split(":");
		//判断是否带有前缀的排序，判断geo,nested
		if (2 == sortArray.length) {
			sign = sortArray[0];
			sortField = sortArray[1];
		}
		SortBuilder builder = null;
		if (2 == sortArray.length && "geo".equals(sign)) {
			String field = sortArray[1];
			// The first query term whose field equals the geo field supplies the origin; without
			// such a term the sort is skipped.
			SearchTerm term = terms.stream().filter(x -> x.getField().equals(field)).findFirst().orElse(null);
			if (null == term) {
				return;
			}
			GeoDistanceQueryBuilder distanceQueryBuilder = new GeoDistanceQueryBuilder(field);
			// getDistanceUnit parses a value like "31.2,121.5:10&km" into latitude 31.2, longitude
			// 121.5, distance "10" and unit km. It stores the point on distanceQueryBuilder, which
			// is why the coordinates are read back from it just below.
			DistanceUnit distanceUnit = getDistanceUnit(term.getValue().toLowerCase(), distanceQueryBuilder);
			if (null == distanceUnit) {
				return;
			}
			double lat = distanceQueryBuilder.point().getLat();
			double lon = distanceQueryBuilder.point().getLon();
			GeoDistanceSortBuilder distanceSortBuilder = new GeoDistanceSortBuilder(field, lat, lon);
			distanceSortBuilder.unit(distanceUnit);
			distanceSortBuilder.order(SortOrder.valueOf(sortBy.toUpperCase()));
			builder =distanceSortBuilder;
		} else {
			// For a nested prefix this sorts on the part after the colon, so "nested:sku.price"
			// sorts on "sku.price"; an unprefixed field is used as given.
			FieldSortBuilder fieldSortBuilder = SortBuilders.fieldSort(sortField).order(SortOrder.valueOf(sortBy.toUpperCase()));
			//带有嵌套的排序
			if (2 == sortArray.length && "nested".equals(sign) && null != terms && !terms.isEmpty()) {
				String[] fieldArr = sortField.split("\\.");
				// Nested sorting supports exactly one level: "sku.price" works, while "a.b.c" or a
				// field without a dot drops this sort entirely.
				if (2 != fieldArr.length) {
					return;
				}
				String fieldPrefix = fieldArr[0];
				for (SearchTerm term : terms) {
					String field = term.getField();
					// Each dotted term whose field starts with the prefix yields a filter built
					// with isSort true. Because a new NestedSortBuilder replaces the previous one
					// on every match, the last term with a non-null filter decides which nested
					// objects are sorted on.
					if (field.indexOf(".") > 0 && field.startsWith(fieldPrefix)) {
						NestedSortBuilder nestedSort = new NestedSortBuilder(fieldPrefix);
						QueryBuilder queryBuilder = convertQueryBuilder(field, term.getValue(), term.getSign().name(), true);
						if (null != queryBuilder) {
							nestedSort.setFilter(queryBuilder);
							fieldSortBuilder.setNestedSort(nestedSort);
						}
					}
				}
			}
			builder = fieldSortBuilder;
		}
		sortBuilderList.add(builder);
	}
	private DistanceUnit getDistanceUnit(String value,
			GeoDistanceQueryBuilder distanceQueryBuilder) {
		// Expects "lat,lon:distance&unit"; any other split count logs an error and returns null,
		// which makes the caller skip the geo sort.
		String[] geoArr = value.split(":");
		if (2 != geoArr.length) {
			logger.error("geo搜索参数有误, value=" + value);
			return null;
		}
		String[] pointArr = geoArr[0].split(",");
		String[] unitArr = geoArr[1].split("&");
		if (2 != pointArr.length || 2 != unitArr.length) {
			logger.error("geo搜索参数有误, value=" + value);
			return null;
		}
		
		DistanceUnit distanceUnit = null;
		// Non-numeric coordinates make parseDouble throw NumberFormatException, which propagates
		// out of the sort building.
		double lat = Double.parseDouble(pointArr[0]);
		double lon = Double.parseDouble(pointArr[1]);
		distanceQueryBuilder.point(lat, lon);
		// Only "km" and "m" are recognised; any other unit leaves the unit null.
		String unit = unitArr[1].toLowerCase();
		if ("km".equals(unit)) {
			distanceUnit = DistanceUnit.KILOMETERS;
		} else if ("m".equals(unit)) {
			distanceUnit = DistanceUnit.METERS;
		}
		distanceQueryBuilder.distance(unitArr[0], distanceUnit);
		return distanceUnit;
	}
	/**
	 * Deletes the whole index with all its documents; false means an IOException occurred or the
	 * cluster did not acknowledge the request.
	 */
	public  boolean dropIndex(String index) { 
		logger.info("dropIndex; index="+index);
		DeleteIndexRequest request = new DeleteIndexRequest(index);
		AcknowledgedResponse deleteResponse = null;
		try {
			deleteResponse = highLevelClient.indices().delete(request, COMMON_OPTIONS);
		} catch (IOException e) {
			logger.error("EsHighLevelService.dropIndex error:", e);
		}
		if(deleteResponse==null) {
			return false;
		}
        return deleteResponse.isAcknowledged();
	}
	/** 自定义排序
	 * @param index
	 * @param page
	 * @param size
	 * @param queryBuilder
	 * @param sortBuilderList
	 * @param returnFields
	 * @param sortScoreRate
	 * @return java.util.List<java.util.Map>
	 */
	public List<Map> searchSortCust(String index, Integer page, Integer size, BoolQueryBuilder queryBuilder,
									List<SortBuilder> sortBuilderList, String returnFields , BigDecimal sortScoreRate) {

		// With rate r, each document scores _score*(1-r) + sortScore*r; r = 0.3 gives _score*0.7 +
		// sortScore*0.3, and a null rate gives _score*1 + sortScore*0, so the field has no weight.
		// Both BigDecimals are pasted into the script text through toString.
		BigDecimal defaultRate = sortScoreRate != null ? BigDecimal.ONE.subtract(sortScoreRate) : BigDecimal.ONE;
		//自定义排序功能
		String script = " return _score*"+defaultRate+"+doc['sortScore'].value*"+(sortScoreRate != null ? sortScoreRate : BigDecimal.ZERO)+";";
		// A match_all filter applies the script function to every document the wrapped query
		// matches.
		FunctionScoreQueryBuilder.FilterFunctionBuilder[] builders = { new FunctionScoreQueryBuilder.FilterFunctionBuilder(QueryBuilders.matchAllQuery(), ScoreFunctionBuilders.scriptFunction(new Script(script))) };

		// 创建查询构造
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// 使用函数得分查询
		FunctionScoreQueryBuilder functionScoreQueryBuilder = QueryBuilders.functionScoreQuery(queryBuilder, builders);
		// 将函数得分查询作为查询内容
		searchSourceBuilder.query(functionScoreQueryBuilder).sort("_score", SortOrder.DESC);

		// Caller sorts are added after the _score descending sort, so they only order documents
		// with equal scores.
		if(null != sortBuilderList) {
			for (SortBuilder sortBuilder : sortBuilderList) {
				searchSourceBuilder.sort(sortBuilder);
			}
		}

		// Same 1-based paging: from = (page - 1) * size.
		int startIndex = (page - 1) * size;
		searchSourceBuilder.size(size).from(startIndex);
		if (!StringUtils.isEmpty(returnFields)) {
			searchSourceBuilder.fetchSource(returnFields.split(","), null);
		}

		// 请求搜索
		SearchRequest searchRequest = new SearchRequest(index);
		// No timeout is set on this search, unlike searchByBuilder.
		searchRequest.source(searchSourceBuilder);

		SearchResponse search = null;
		List<Map> resultList = new ArrayList<Map>();

		// Only IOException is caught here: it prints a stack trace and returns null, while runtime
		// failures propagate to the caller.
		try {
			search = highLevelClient.search(searchRequest, COMMON_OPTIONS);

			SearchHits searchHits = search.getHits();

			SearchHit[] hits = searchHits.getHits();

			resultList = parseJsonList(hits);


		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return resultList;
	}

}
