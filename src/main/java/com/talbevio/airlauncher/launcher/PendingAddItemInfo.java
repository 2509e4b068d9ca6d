package com.talbevio.airlauncher.launcher;

/**
 * Where a widget waiting to be bound will be placed.
 */
public class PendingAddItemInfo extends ItemInfo {
}
