package framework.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.example.Example;
import framework.example.Item;
import framework.example.ItemMapper;
import framework.example.ItemService;

import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.github.pagehelper.PageInfo;

class BaseServiceTest {

    private static final Item ALL = new Item();

    private AnnotationConfigApplicationContext context;

    private ItemService service;

    @BeforeEach
    void start() {
        context = Example.context();
        service = context.getBean(ItemService.class);
    }

    @AfterEach
    void stop() {
        context.close();
    }

    private static List<Item> items(long... ids) {
        return Arrays.stream(ids).mapToObj(id -> new Item(id, "n" + id, (int) id)).toList();
    }

    @Test
    void queriesAndWrites() {
        for (Item item : items(1, 2, 3, 4)) {
            assertEquals(1, service.add(item));
        }
        PageInfo<Item> page = service.list(ALL, 1, 2);
        assertEquals(List.of(1L, 2L), page.getList().stream().map(Item::getId).toList());
        assertEquals(4, page.getTotal());
        assertEquals(1L, service.first(ALL).getId());
        assertEquals(4, service.count(ALL));
        assertEquals(4, service.load(ALL).size());
        assertEquals(List.of(3L, 4L), service.load(ALL, 2, 2).getList().stream().map(Item::getId).toList());
        assertEquals("n2", service.loadById(2L).getName());
        assertEquals("n3", service.loadByIdPK(new Item(3L, null, null)).getName());
        assertEquals(2, service.loadByIds(List.of(1L, 3L)).size());

        assertEquals(1, service.update(new Item(1L, "changed", 10)));
        assertEquals(10, service.loadById(1L).getScore());
        assertEquals(1, service.deleteByPK(new Item(4L, null, null)));
        assertEquals(1, service.deleteByIds(List.of(3L, 99L)));
        assertEquals(0, service.deleteByIds(null));
        assertEquals(1, service.delete(new Item(null, "n2", null), Item::getId));
        assertEquals(List.of(1L), service.load(ALL).stream().map(Item::getId).toList());
    }

    @Test
    void batchWritesByMapperAndByStatementId() {
        // Three items with a batch size of two: two chunks each time.
        List<Item> items = items(1, 2, 3);
        List<Item> changed = items.stream().map(item -> new Item(item.getId(), "changed", 10)).toList();
        Item updated = new Item(null, "changed", 10);
        String statement = ItemMapper.class.getName() + ".";

        assertEquals(3, service.batchAdd(items));
        assertEquals(3, service.batchUpdate(changed));
        assertEquals(3, service.count(updated));
        assertEquals(3, service.batchDelete(changed));
        assertEquals(0, service.count(ALL));

        assertEquals(3, service.batchAdd(items, statement + "addList"));
        assertEquals(3, service.batchUpdate(changed, statement + "updateList"));
        assertEquals(3, service.count(updated));
        assertEquals(3, service.batchDelete(changed, statement + "deleteList"));
        assertEquals(0, service.count(ALL));

        assertEquals(3, service.batchAdd(items));
        assertEquals(3, service.batchDeletePK(items));
        assertEquals(0, service.count(ALL));
    }

    @Test
    void failedChunkLeavesEarlierChunksCommitted() {
        service.add(new Item(3L, "taken", 0));
        // Chunks [1, 2] and [3, 4]: the key 3 is taken, so the second chunk fails as a whole.
        assertThrows(PersistenceException.class, () -> service.batchAdd(items(1, 2, 3, 4)));
        assertEquals(List.of(1L, 2L, 3L), service.load(ALL).stream().map(Item::getId).toList());
        assertEquals("taken", service.loadById(3L).getName());
    }
}
