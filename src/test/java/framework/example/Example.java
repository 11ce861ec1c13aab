package framework.example;

import com.adobe.testing.s3mock.S3MockApplication;
import com.github.pagehelper.PageInterceptor;

import framework.base.BaseMapper;
import framework.config.AESCryptoConfig;
import framework.config.GeneralCryptoConfig;
import framework.config.S3Config;
import framework.crypto.AESCrypto;
import framework.crypto.AESCryptoPlus;
import framework.crypto.GeneralCrypto;
import framework.crypto.GeneralCryptoImpl;
import framework.runtime.SystemContext;
import framework.security.AuthException;
import framework.security.token.AuthTokenBuilder;
import framework.security.token.AuthTokenInfo;
import framework.storage.FileStorage;
import framework.storage.FileStorageS3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.h2.Driver;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The library's caller: wires H2, MyBatis (tk.mybatis generic mapper, PageHelper) and S3Mock as a
 * service would, then makes one call per job and prints what came back. The tests reuse this
 * wiring.
 */
public class Example {

    /**
     * A caller's Spring wiring.
     */
    @Configuration
    @MapperScan(basePackages = "framework.example", markerInterface = BaseMapper.class)
    public static class Wiring {

        @Bean
        public DataSource dataSource() {
            // One in-memory database per context. Connections do not auto-commit, so what
            // SqlExecutor commits, chunk by chunk, is what stays.
            return new SimpleDriverDataSource(new Driver(), "jdbc:h2:mem:" + UUID.randomUUID()
                    + ";DB_CLOSE_DELAY=-1;AUTOCOMMIT=OFF"
                    + ";INIT=CREATE TABLE IF NOT EXISTS item (id BIGINT PRIMARY KEY, name VARCHAR(64), score INT)");
        }

        @Bean
        public SqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
            SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
            factory.setDataSource(dataSource);
            // The generic mapper's Configuration builds the statements of tk.mybatis' Mapper.
            factory.setConfiguration(new tk.mybatis.mapper.session.Configuration());
            factory.setPlugins(new PageInterceptor());
            return factory;
        }

        @Bean
        public SystemContext systemContext() {
            return new SystemContext();
        }

        @Bean
        public ItemService itemService(ItemMapper itemMapper) {
            return new ItemService(itemMapper);
        }
    }

    public static AnnotationConfigApplicationContext context() {
        return new AnnotationConfigApplicationContext(Wiring.class);
    }

    /**
     * S3Mock on a free loopback port, with the bucket "example".
     */
    public static S3MockApplication startS3() {
        return S3MockApplication.start(new HashMap<>(Map.of(
                S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT,
                S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT,
                S3MockApplication.PROP_INITIAL_BUCKETS, "example",
                S3MockApplication.PROP_SILENT, true,
                "server.address", "127.0.0.1")));
    }

    public static S3Config s3Config(S3MockApplication s3) {
        S3Config config = new S3Config();
        config.setBucket("example");
        config.setEndPoint("http://127.0.0.1:" + s3.getHttpPort());
        config.setRegion("us-east-1");
        config.setAccessKey("example");
        config.setSecretKey("example");
        config.setPathStyle(true);
        return config;
    }

    /**
     * Writes a new RSA private key as PKCS#8 PEM and returns the file's file:// URL.
     */
    public static String writePrivateKey(Path file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] key = generator.generateKeyPair().getPrivate().getEncoded();
        Files.writeString(file, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key) + "\n-----END PRIVATE KEY-----\n");
        return file.toUri().toString();
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = context()) {
            ItemService service = context.getBean(ItemService.class);
            List<Item> items = List.of(new Item(1L, "a", 1), new Item(2L, "b", 2), new Item(3L, "c", 3));
            System.out.println("batchAdd: " + service.batchAdd(items));
            System.out.println("batchUpdate by sqlId: " + service.batchUpdate(items, "framework.example.ItemMapper.updateList"));
            System.out.println("list page 1 of 2: " + service.list(new Item(), 1, 2).getList());
            System.out.println("first: " + service.first(new Item()));
        }

        AESCryptoConfig aesConfig = new AESCryptoConfig();
        aesConfig.setSecretKey("example secret");
        AESCrypto aes = new AESCryptoPlus(aesConfig);
        String encoded = aes.encodeBase64("hello");
        System.out.println("AES: " + encoded + " -> " + aes.decodeBase64AsString(encoded));

        GeneralCryptoConfig rsaConfig = new GeneralCryptoConfig();
        rsaConfig.setPrivateKeyPath(writePrivateKey(Files.createTempFile("example", ".pem")));
        GeneralCrypto rsa = new GeneralCryptoImpl(rsaConfig);
        byte[] encrypted = rsa.encrypt("hello".getBytes(StandardCharsets.UTF_8));
        System.out.println("RSA: " + new String(rsa.decrypt(encrypted), StandardCharsets.UTF_8));

        AuthTokenBuilder tokens = new AuthTokenBuilder("example secret", 0);
        String token = tokens.encode(new AuthTokenInfo(42L, 3600));
        System.out.println("token: " + token + " -> " + tokens.decode(token));
        System.out.println("ACCOUNT_DISABLED is a code: " + AuthException.isExceptionValue(AuthException.ACCOUNT_DISABLED));

        S3MockApplication s3 = startS3();
        try {
            FileStorage storage = new FileStorageS3(s3Config(s3));
            storage.save(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), "example/hello.txt", true);
            try (InputStream in = storage.getStream("example/hello.txt", true)) {
                System.out.println("S3: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            s3.stop();
        }
    }
}
