package framework.base;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

/**
 * mapper 基础接口
 * 通用方法由 tk.mybatis 提供, 其余语句由 mapper XML 提供
 *
 * @param <T> 表对象
 * @param <K> 表主键
 */
public interface BaseMapper<T, K> extends Mapper<T> {

	T one(T param);

	List<T> list(T param);

	Integer count(T param);

	List<T> load(T param);

	Integer add(T param);

	Integer update(T param);

	Integer deleteById(K id);

	T loadById(K id);

	List<T> loadByIds(List<K> ids);
}
