package framework.config;

import lombok.Data;

/**
 * AES 配置
 */
@Data
public class AESCryptoConfig {

    /**
     * 一个或多个秘钥, 逗号分隔
     */
    private String secretKey;

    /**
     * 当前使用的秘钥序号
     */
    private int secretIndex;
}
