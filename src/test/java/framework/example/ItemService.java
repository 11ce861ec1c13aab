package framework.example;

import framework.base.BaseMapper;
import framework.base.BaseService;
import framework.base.BatchService;

/**
 * The example's service: queries through BaseService, batch writes in chunks of two.
 */
public class ItemService implements BaseService<Item, Long>, BatchService<Item, ItemMapper> {

    private final ItemMapper mapper;

    public ItemService(ItemMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public BaseMapper<Item, Long> getMapper() {
        return mapper;
    }

    @Override
    public Class<ItemMapper> getMapperClass() {
        return ItemMapper.class;
    }

    @Override
    public int getBatchSize() {
        return 2;
    }
}
