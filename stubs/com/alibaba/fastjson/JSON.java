// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.alibaba.fastjson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the JSON library's writer: hands on to the Jackson that JMeter ships.
 */
public class JSON {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSONString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
