/*
 * Groups four single-method callback interfaces for reporting a chosen drug position, an image
 * touch, a dialog confirmation and a medicine deletion by id.
 */
package com.sellalor.pocketdoctor.view;

public class CommonInterface {

    //选择药品对话框接口
    public interface ISelectDrugListener{
        void onSelectDrug(int position);
    }

    //图片点击监听接口
    public interface OnImageTouchedListener {
        public void onImageTouched();
    }

    //对话框确认监听
    public interface IDialogConfirmListener{
        void onDialogConfirmListener();
    }

    //删除药品监听
    public interface IDeleteMedicineListener{
        public void onDeleteMedicine(int id);
    }

}
