// Stand-in for the outside mapper-service library (com.ly.mybatis.mapperservice), which cannot be had here.
package com.ly.mybatis.mapperservice.model;

import java.util.function.Function;

/**
 * Stand-in for the outside mapper-service library: the outcome of a call, its data or the message
 * of its failure.
 */
public class Result<T> {
    private final boolean success;
    private final T data;
    private final String message;

    private Result(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(true, data, null);
    }

    public static <T> Result<T> fail(String message) {
        return new Result<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getOrException(Function<String, ? extends RuntimeException> exception) {
        if (!success) {
            throw exception.apply(message);
        }
        return data;
    }
}
