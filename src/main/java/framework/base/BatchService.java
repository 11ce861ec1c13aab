package framework.base;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

/**
 * Batch operations for a tk.mybatis mapper. All work goes to SqlExecutor, using getBatchSize() and
 * getMapperClass().
 */
public interface BatchService<T,M extends Mapper<T>> {

	/**
	 * 批量大小 默认1000
	 *
	 * @return 批量大小
	 */
	default int getBatchSize() {
		// Override to change how many items go into each separately committed chunk.
		return SqlExecutor.BATCH_DEFAULT_SIZE;
	}
	
	/**
	 * mapper 对象的mapper 如 InfoMapper, FileTypeMapper 等
	 *
	 * @return mapper对象
	 */
	Class<M> getMapperClass();

	/**
	 * 批量插入
	 *
	 * @param dataList 对象列表
	 * @return 受影响的行数
	 */
	default int batchAdd(List<T> dataList) {
		// The result counts items submitted, not rows the database reports.
		return SqlExecutor.batchAdd(getBatchSize(),dataList, getMapperClass());
	}

	/**
	 * 批量更新
	 *
	 * @param dataList 对象列表
	 * @return 受影响的行数
	 */
	default int batchUpdate(List<T> dataList) {
		return SqlExecutor.batchUpdate(getBatchSize(),dataList, getMapperClass());
	}


	/**
	 * 批量删除 按对象条件删除
	 *
	 * @param dataList 对象列表
	 * @return 受影响的行数
	 */
	default int batchDelete(List<T> dataList) {
		return SqlExecutor.batchDelete(getBatchSize(),dataList, getMapperClass());
	}
	
	/**
	 * 批量删除 按主键删除
	 *
	 * @param dataList 对象列表
	 * @return 受影响的行数
	 */
	default int batchDeletePK(List<T> dataList) {
		return SqlExecutor.batchDeletePK(getBatchSize(),dataList, getMapperClass());
	}
	


	/**
	 * 批量插入 根据sqlId
	 *
	 * @param dataList 对象列表
	 * @param sqlId sqlId
	 * @return 受影响的行数
	 */
	default int batchAdd(List<T> dataList, String sqlId) {
		// The sqlId variants pass each chunk to that statement as one list parameter.
		return SqlExecutor.batchAdd(getBatchSize(),dataList, sqlId);
	}

	/**
	 * 批量更新 根据sqlId
	 *
	 * @param dataList 对象列表
	 * @param sqlId sqlId
	 * @return 受影响的行数
	 */
	default int batchUpdate(List<T> dataList, String sqlId) {
		return SqlExecutor.batchUpdate(getBatchSize(), dataList, sqlId);
	}

	/**
	 * 批量删除 根据sqlId
	 *
	 * @param dataList 对象列表
	 * @param sqlId sqlId
	 * @return 受影响的行数
	 */
	default int batchDelete(List<T> dataList, String sqlId) {
		return SqlExecutor.batchDelete(getBatchSize(),dataList, sqlId);
	}
	

}
