// Stand-in, not the outside library itself: see README.md, "Stand-ins".
package com.aliyun.pts20201020.models;

import java.util.List;

/**
 * Stand-in for the load-testing service's ListOpenJMeterScenes answer.
 */
public class ListOpenJMeterScenesResponseBody extends BaseResponseBody {
    private List<ListOpenJMeterScenesResponseBodyJMeterScene> JMeterScene;

    public List<ListOpenJMeterScenesResponseBodyJMeterScene> getJMeterScene() {
        return JMeterScene;
    }

    /**
     * Returns nothing, unlike the SDK's model setters, which return the model so calls can chain.
     */
    public void setJMeterScene(List<ListOpenJMeterScenesResponseBodyJMeterScene> JMeterScene) {
        this.JMeterScene = JMeterScene;
    }

    public static class ListOpenJMeterScenesResponseBodyJMeterScene {
        private String sceneId;

        public String getSceneId() {
            return sceneId;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }
    }
}
