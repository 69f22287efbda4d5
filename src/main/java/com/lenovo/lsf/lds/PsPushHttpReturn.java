package com.lenovo.lsf.lds;

import java.io.Reader;

/**
 * What PsPushHttpRequest got back: the status code and the body, also as a reader.
 */
class PsPushHttpReturn {
    int code;
    String body;
    Reader reader;
}
