package chinese;

/**
 * 可按中文名排序、检索的对象
 */
public interface ChineseName {
    /**
     * 中文名
     */
    String chinese();
}
