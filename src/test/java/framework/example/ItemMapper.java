package framework.example;

import framework.base.BaseMapper;

/**
 * The example's mapper; its SQL is in ItemMapper.xml beside it.
 */
public interface ItemMapper extends BaseMapper<Item, Long> {
}
