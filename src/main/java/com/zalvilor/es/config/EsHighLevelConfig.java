/*
 * Builds one Elasticsearch high-level client as a Spring bean, using a user name, password and
 * host read from configuration properties. The host and credentials go to the low-level builder,
 * and a callback sets timeouts and credentials on the underlying Apache HTTP client.
 */
package com.zalvilor.es.config;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EsHighLevelConfig {

    @Value("${elasticsearch.goods.userName}")
    private String userName;

    @Value("${elasticsearch.goods.password}")
    private String password;

    /**
     * Passed whole as one host name to HttpHost, with port 9200 fixed in code.
     */
    @Value("${elasticsearch.goods.cluster.nodes}")
    private String clusterNodes;



    @Bean
    public RestHighLevelClient highLevelClient(){
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm the client contacts.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(userName, password));
        RestClientBuilder builder = RestClient.builder(new HttpHost(clusterNodes,9200))
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    // All three timeouts are 1000 ms: making a connection, waiting for socket
                    // data, and getting a pooled connection, so a slower step fails with a
                    // timeout.
                    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom().setConnectTimeout(1000).setSocketTimeout(1000).setConnectionRequestTimeout(1000);
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
                    return httpClientBuilder;
                });

        // Spring infers close as this bean's destroy method, so the client's connections are
        // released at context shutdown.
        return new RestHighLevelClient(builder);
    }


}
