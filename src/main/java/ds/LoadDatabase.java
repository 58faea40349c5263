package ds;

/**
 * 加载数据库（LoadDbManager 只持有它，不调用任何成员）
 */
public class LoadDatabase {
}
