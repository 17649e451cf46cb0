package org.jallero.player.catalog
