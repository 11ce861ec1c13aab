package framework.base;

import framework.runtime.SystemContext;

import java.util.List;
import java.util.function.BiConsumer;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import tk.mybatis.mapper.common.Mapper;

/**
 * Static batch helpers. Every call opens its own BATCH SqlSession from the context's
 * SqlSessionFactory and commits chunk by chunk.
 */
public class SqlExecutor {

    /**
     * 批量大小 默认1000
     */
    public static int BATCH_DEFAULT_SIZE = 1000;

    /**
     * 批量插入
     *
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchAdd(List<T> dataList, Class<M> mapperClass) {

        return batchAdd(BATCH_DEFAULT_SIZE, dataList, mapperClass);
    }

    /**
     * 批量插入
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchAdd(int batchSize, List<T> dataList, Class<M> mapperClass) {
    	
    	return batchAdd(batchSize, dataList, mapperClass, (m, t)->{
    		m.insertSelective(t);
    	});
    }

    /**
     * 批量插入
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper 
     * @param function 方法实现
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchAdd(int batchSize, List<T> dataList, Class<M> mapperClass, BiConsumer<M, T> function) {
        // dataList must not be null, since size() is read before the session opens. It must not
        // change structurally during the call, because each chunk is a subList view. batchSize
        // must be positive: zero never advances the loop, and a negative value fails in subList.
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            M mapper = session.getMapper(mapperClass);
            // For 2500 items and batchSize 1000 the chunks are [0,1000), [1000,2000) and
            // [2000,2500). An empty list opens and closes a session and returns 0.
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                for (T t : list) {
                	// Statements queue in the BATCH executor and are flushed by the commit below.
                	function.accept(mapper, t);
                }
                // Each chunk is committed on its own. A failure in a later chunk leaves earlier
                // chunks committed, and the rollback below discards only the current chunk.
                session.commit();
                // Counts items submitted, not rows the database reports as affected.
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            // Rethrown as is. Only unchecked exceptions can reach here, so no throws clause is
            // needed.
            throw e;
        } finally {
            // Always closed, after any rollback, so the connection is released.
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

    /**
     * 批量更新
     *
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchUpdate(List<T> dataList, Class<M> mapperClass) {
        return batchUpdate(BATCH_DEFAULT_SIZE,dataList, mapperClass);
    }

    /**
     * 批量更新
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchUpdate(int batchSize, List<T> dataList, Class<M> mapperClass) {
    	
    	return batchUpdate(batchSize, dataList, mapperClass, (m, t)->{
    		m.updateByPrimaryKeySelective(t);
    	});
    }
    
    /**
     * 批量更新
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @param function 方法实现 
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchUpdate(int batchSize, List<T> dataList, Class<M> mapperClass, BiConsumer<M, T> function) {
        // Same chunking, per-chunk commit and row counting as batchAdd.
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            M mapper = session.getMapper(mapperClass);
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                for (T t : list) {
                	function.accept(mapper, t);
                }
                session.commit();
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

    /**
     * 批量删除 按对象条件删除
     *
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchDelete( List<T> dataList, Class<M> mapperClass) {
        return batchDelete(BATCH_DEFAULT_SIZE, dataList, mapperClass);
    }

    /**
     * 批量删除 按对象条件删除
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchDelete(int batchSize, List<T> dataList, Class<M> mapperClass) {
    	
    	return batchDelete(batchSize, dataList, mapperClass, (m, t)->{
    		// Deletes using the object's fields as conditions, not by primary key.
    		m.delete(t);
    	});
    }

    /**
     * 批量删除
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @param function 方法实现
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchDelete(int batchSize, List<T> dataList, Class<M> mapperClass, BiConsumer<M, T> function) {
        // Same loop as batchAdd, with the per-item delete call supplied by the caller.
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            M mapper = session.getMapper(mapperClass);
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                for (T t : list) {
                	function.accept(mapper, t);
                }
                session.commit();
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }
    
    /**
     * 批量删除 按主键删除
     *
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchDeletePK(List<T> dataList, Class<M> mapperClass) {
        // Reuses the batchDelete loop, removing each row by the key held in the object.
        return batchDelete(BATCH_DEFAULT_SIZE,dataList, mapperClass, (m, t)->{
        	m.deleteByPrimaryKey(t);
        });
    }
    
    /**
     * 批量删除 按主键删除
     *
     * @param batchSize 批量大小
     * @param dataList  对象列表
     * @param mapperClass mapper对象
     * @param <T>  对象
     * @param <M>  mapper
     * @return 受影响的行数
     */
    public static <T, M extends Mapper<T>> int batchDeletePK(int batchSize,List<T> dataList, Class<M> mapperClass) {
    	return batchDelete(batchSize,dataList, mapperClass, (m, t)->{
    		m.deleteByPrimaryKey(t);
    	});
    }
    
    /**
     * 批量插入 根据sqlId
     *
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象 
     * @return 受影响的行数
     */
    public static <T> int batchAdd(List<T> dataList, String sqlId) {
        return batchAdd(BATCH_DEFAULT_SIZE,dataList, sqlId);
    }

    /**
     * 批量插入 根据sqlId
     *
     * @param batchSize 批量大小
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象
     * @return 受影响的行数
     */
    public static <T> int batchAdd(int batchSize, List<T> dataList, String sqlId) {
        // No mapper class is needed here; the session resolves the statement by sqlId.
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                // The whole chunk is one parameter, so the statement named by sqlId must iterate
                // the list itself. rows still counts items, not database results.
                session.insert(sqlId, list);
                session.commit();
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

    /**
     * 批量更新 根据sqlId
     *
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象
     * @return 受影响的行数
     */
    public static <T> int batchUpdate(List<T> dataList, String sqlId) {
        return batchUpdate(BATCH_DEFAULT_SIZE, dataList, sqlId);
    }

    /**
     * 批量更新 根据sqlId
     *
     * @param batchSize 批量大小
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象
     * @return 受影响的行数
     */
    public static <T> int batchUpdate(int batchSize, List<T> dataList, String sqlId) {
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                // The chunk is passed as one list parameter, as in batchAdd by sqlId.
                session.update(sqlId, list);
                session.commit();
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

    /**
     * 批量删除 根据sqlId
     *
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象
     * @return 受影响的行数
     */
    public static <T> int batchDelete(List<T> dataList, String sqlId) {
        return batchDelete(BATCH_DEFAULT_SIZE,dataList, sqlId);
    }

    /**
     * 批量删除 根据sqlId
     *
     * @param batchSize 批量大小
     * @param dataList 对象列表
     * @param sqlId sqlId
     * @param <T>  对象
     * @return 受影响的行数
     */
    public static <T> int batchDelete(int batchSize, List<T> dataList, String sqlId) {
        int totalSize = dataList.size();
        int rows = 0;
        SqlSession session = null;
        SqlSessionFactory sqlSessionFactory = SystemContext.getBean(SqlSessionFactory.class);
        try {
            session = sqlSessionFactory.openSession(ExecutorType.BATCH);
            for (int i = 0; i < totalSize; i += batchSize) {
                int from = i;
                int to = Math.min(totalSize, from + batchSize);
                List<T> list = dataList.subList(from, to);
                // The chunk is passed as one list parameter, as in batchAdd by sqlId.
                session.delete(sqlId, list);
                session.commit();
                rows += list.size();
            }
        } catch (Exception e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
        return rows;
    }

}
