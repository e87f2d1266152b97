package jp.welvimex.android.chogazo.core;

/**
 * An entry of a book's table of contents, as {@link Book#getNavItems()} lists them.
 */
public interface NavItem {
}
