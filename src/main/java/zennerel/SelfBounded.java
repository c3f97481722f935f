package zennerel;

/**
 * 自限定类型
 */
public interface SelfBounded<T extends SelfBounded<T>> {

}
