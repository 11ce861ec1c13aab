package framework.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件存储接口
 */
public interface FileStorage {

	/**
	 * @return 需要压缩存储的路径前缀
	 */
	String[] compressionPathStarts();

	/**
	 * 保存文件
	 *
	 * @param inputStream 文件内容
	 * @param filePath 文件路径
	 * @param compression 是否压缩
	 * @return 字节数
	 */
	long save(InputStream inputStream, String filePath, boolean compression) throws IOException;

	InputStream getStream(String filePath, boolean compression) throws IOException;

	void delete(String filePath, boolean compression) throws IOException;
}
