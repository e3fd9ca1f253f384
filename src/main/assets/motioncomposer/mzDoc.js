
/* The reader's extensions, appended to a Motion Composer document's mzDoc.js: the reader's page protocol. */
if (!window.afdp) {
    window.afdp = {
        afDict: {},
        AFDPProtocolCompliant: function () { return 1; },
        callInAction: function (xml) {},
        setIsVisible: function (visible) {}
    };
    window.addEventListener('load', function () {
        WebViewJsInterface.JsActionToAndroid("<action name='readyToDisplay' targetId='self'/>");
    });
}
