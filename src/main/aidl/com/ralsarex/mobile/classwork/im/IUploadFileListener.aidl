package com.ralsarex.mobile.classwork.im;

/**
 * 文件上传监听
 */
interface IUploadFileListener {
}
