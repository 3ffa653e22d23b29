/*
 * Generic paged response envelope: data wraps the page number, page size, page count and the item
 * list.
 */
package velvirio.cn.contact.bean;

import java.util.List;

/**
 * 服务端返回的分页数据: {code, message, data: {pageNum, pageSize, pages, list}}, code为0表示成功
 */
public class BasePageBean<T> {
    private int code;
    private String message;
    private PageInfo<T> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PageInfo<T> getData() {
        return data;
    }

    /**
     * Static nested, so it is created without an outer BasePageBean instance; its T is bound by
     * the enclosing field's PageInfo<T>.
     */
    public static class PageInfo<T> {
        private int pageNum;
        private int pageSize;
        private int pages;
        private List<T> list;

        public int getPageNum() {
            return pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getPages() {
            return pages;
        }

        public List<T> getList() {
            return list;
        }
    }
}
