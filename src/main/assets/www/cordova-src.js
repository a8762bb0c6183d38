// 轻应用页面的桥接库：SeuWebView 在页面加载完成后，于 window.iPortal.context 之后注入（见 getJsFile）。
// 页面调用 iPortal.exec(service, action, params, success, fail)：命令 {service, action, params, callback}
// 以 JSON 交给 window._suAndroidCall.exec（JsInterface 的 Cmd 解析）；客户端的回答 {code, msg, data}
// 立即由 exec 返回，或稍后以 javascript:<callback>(回答) 送回，callback 即下面登记的函数名。
(function (iPortal) {
    var callbacks = {};
    var next = 0;

    iPortal.callbacks = callbacks;

    iPortal.exec = function (service, action, params, success, fail) {
        var name = 'c' + (++next);
        callbacks[name] = function (result) {
            if (result && result.code == 1) {
                if (success) success(result.data, result);
            } else if (fail) {
                fail(result ? result.msg : '', result);
            }
        };
        var cmd = {service: service, action: action, params: params || {}, callback: 'iPortal.callbacks.' + name};
        var answer = window._suAndroidCall.exec(JSON.stringify(cmd));
        if (answer) {
            callbacks[name](JSON.parse(answer));
        }
    };

    iPortal.isReady = true;
})(window.iPortal);
