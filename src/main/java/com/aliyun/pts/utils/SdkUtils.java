package com.aliyun.pts.utils;

/**
 * Checks the answers of the load-testing service.
 */
public class SdkUtils {

    /**
     * Throws when the service did not answer, or its body does not say success.
     *
     * @param response any of the service's responses
     */
    public static void checkResponse(Object response) throws Exception {
        if (response == null) {
            throw new Exception("the service did not answer");
        }
        Object body = response.getClass().getMethod("getBody").invoke(response);
        if (body == null) {
            throw new Exception("the service answered no body");
        }
        Object success = body.getClass().getMethod("getSuccess").invoke(body);
        if (!Boolean.TRUE.equals(success)) {
            throw new Exception(String.valueOf(body.getClass().getMethod("getMessage").invoke(body)));
        }
    }
}
