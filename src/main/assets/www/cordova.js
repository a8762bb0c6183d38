// 轻应用页面从本地服务（SimpleServer）引入的库：声明 window.iPortal，页面加载完成后客户端注入 iPortal.context 与桥接代码。
window.iPortal = window.iPortal || {};
