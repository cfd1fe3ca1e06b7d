package ib.ita.callback;

import ib.frame.collection.IBRefObject;

/**
 * ATT 전송성공 건에 대한 ITA Transform 작업을 수행하기 위한 Callback Interface
 * 
 */
public interface IBATTCallback {

    /**
     * ATT 의 성공건의 전송결과에 대해 ITA Transform 작업 수행
     * 
     * @param refData
     *            Base, USC Data(IBCompositeType)
     * @return Transform 수행 결과
     */
    public boolean doItaTransform(IBRefObject refData);
}
