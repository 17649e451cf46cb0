package org.jallero.desktop

/**
 * Refreshes the VOD catalogues, and reloads them right away unless the live
 * section is showing.
 */
internal fun AppModel.refreshVod() { vod.refresh(true); if (this.section != "live") vod.reload() }
