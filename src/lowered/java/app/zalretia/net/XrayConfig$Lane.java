package app.zalretia.net;

/** Вариант выхода для трафика в конфигурации Xray. */
public interface XrayConfig$Lane {}
