package framework.base;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.function.Function;

/**
 * service 基础接口
 * 提供基础数据
 * 
 *
 * @param <T> 表对象
 * @param <K> 表主键
 */
public interface BaseService<T, K> {

	/**
	 * first() relies on this going straight to the mapper right after its startPage call.
	 */
	default T one(T param) {
		return getMapper().one(param);
	}

	/**
	 * 根据条件查询列表 分页
	 * 
	 * @param param 查询条件
	 * @param pageIndex 起始页
	 * @param pageSize 每页条数
	 * @return 分页列表
	 */
	default PageInfo<T> list(T param, Integer pageIndex, Integer pageSize) {
		// PageHelper applies this page only to the very next query on the current thread, so the
		// mapper call must follow directly.
		PageHelper.startPage(pageIndex, pageSize);
		return new PageInfo<>(getMapper().list(param));
	}
	
	/**
	 * 查询第一条
	 * @param param 查询条件
	 * @return 数据对象
	 */
	default T first(T param) {
		// Page 1 with size 1 and the count query turned off, so one() returns at most the first
		// matching row.
		PageHelper.startPage(1, 1, false); //不进行计算
		return one(param);
	}
	
	/**
	 * 查询总数
	 * @param param 查询条件
	 * @return 总数量
	 */
	default Integer count(T param) {
		return getMapper().count(param);
	}
	
	/**
	 * 查询列表
	 * @param param 查询条件
	 * @return 列表
	 */
	default List<T> load(T param) {
		return getMapper().load(param);
	}
	
	/**
	 * 查询列表 分页
	 * 
	 * @param param 查询 条件
	 * @param pageIndex 起始页
	 * @param pageSize 每页条数
	 * @return 分页列表
	 */
	default PageInfo<T> load(T param, Integer pageIndex, Integer pageSize) {
		PageHelper.startPage(pageIndex, pageSize);
		return new PageInfo<>(getMapper().load(param));
	}
	
	/**
	 * 增加
	 * @param param add对象
	 * @return 受影响的行
	 */
	default Integer add(T param) {
		return getMapper().add(param);
	}
	
	/**
	 * 更新
	 * @param param update条件
	 * @return 受影响的行
	 */
	default Integer update(T param) {
		return getMapper().update(param);
	}
	
	/**
	 * 按条件查询后逐条根据主键删除
	 * 
	 * @param p 查询条件
	 * @param mappingDeleteIdFunction 从对象中取出主键
	 * @return 受影响的行
	 */
	default Integer delete(T p, Function<T,K> mappingDeleteIdFunction) {
		// Selects every match first, then issues one delete per row. An empty match deletes
		// nothing and returns 0.
		int rows = 0;
		List<T> result = getMapper().select(p);
		for (T item : result) {
			K deleteId = mappingDeleteIdFunction.apply(item);
			// Sums what each deleteById reports, so a row already gone adds 0.
			rows += deleteById(deleteId);
		}
		return rows;
	}

	/**
	 * 根据主键ID删除
	 * 
	 * @param id 主键
	 * @return 受影响的行
	 */
	default Integer deleteById(K id) {
		return getMapper().deleteById(id);
	}
	
	
	default Integer deleteByPK(T id) {
		return getMapper().deleteByPrimaryKey(id);
	}

	/**
	 * 获取主键所在的对象
	 * 
	 * @param id 主键
	 * @return T 对象
	 */
	default T loadById(K id) {
		return getMapper().loadById(id);
	}
	
	/**
	 * 查询主键对象
	 * @param p 含主键的对象
	 * @return 数据对象
	 */
	default T loadByIdPK(T p) {
		return getMapper().selectByPrimaryKey(p);
	}

	/**
	 * 根据多个主键查询多个T的对象
	 * 
	 * @param ids 主键列表
	 * @return 列表
	 */
	default List<T> loadByIds(List<K> ids) {
		return getMapper().loadByIds(ids);
	}

	/**
	 * 根据多个主键删除对象
	 * 
	 * @param ids 主键列表
	 * @return 受影响的行
	 */
	default Integer deleteByIds(List<K> ids) {
		int rows = 0;
		// A null list is treated like an empty one and returns 0.
		if (ids == null) {
			return rows;
		}
		for (K id : ids) {
			rows += this.deleteById(id);
		}
		return rows;
	}

	/**
	 * 返回mapper对象 由实现类实现
	 * 
	 * @return mapper
	 */
	BaseMapper<T, K> getMapper();

}
