package framework.config;

import lombok.Data;

/**
 * sys.s3 配置
 */
@Data
public class S3Config {

    private String bucket;

    /**
     * 以这些前缀开头的路径压缩存储
     */
    private String[] compressPathStarts;

    private String endPoint;

    private String region;

    private String accessKey;

    private String secretKey;

    private Boolean pathStyle;

    /**
     * 超过此字节数分段上传, 默认 5MB
     */
    private int saveMemoryMax = 5 * 1024 * 1024;

    /**
     * 分段大小, 至少 5MB
     */
    private int partSize = 5 * 1024 * 1024;
}
