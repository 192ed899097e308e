package ch.dorlavo.library.desktop.core.model
