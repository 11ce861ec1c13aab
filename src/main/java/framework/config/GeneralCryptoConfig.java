package framework.config;

import lombok.Data;

/**
 * sys.crypto.general 配置
 */
@Data
public class GeneralCryptoConfig {

    /**
     * 私钥路径, file:// 开头或 classpath 资源
     */
    private String privateKeyPath;

    private String cipher = "RSA/ECB/PKCS1Padding";

    /**
     * null 使用默认 provider
     */
    private String provider;
}
