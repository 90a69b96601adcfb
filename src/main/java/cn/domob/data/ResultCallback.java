/*
 * Callback interface that receives the AsyncPostRequest once it has finished.
 */
package cn.domob.data;

interface ResultCallback {
    void onResult(AsyncPostRequest request);
}
