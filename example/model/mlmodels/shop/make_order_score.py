# Makes order_score.onnx, the example's ML model: score = 2 * amount + number (run once with Debian's python3-onnx).
from onnx import TensorProto, helper, save
from onnx.checker import check_model

amount = helper.make_tensor_value_info("amount", TensorProto.FLOAT, [1, 1])
number = helper.make_tensor_value_info("number", TensorProto.INT64, [1, 1])
score = helper.make_tensor_value_info("score", TensorProto.FLOAT, [1, 1])
graph = helper.make_graph(
    [helper.make_node("Cast", ["number"], ["number_f"], to=TensorProto.FLOAT),
     helper.make_node("Mul", ["amount", "two"], ["doubled"]),
     helper.make_node("Add", ["doubled", "number_f"], ["score"])],
    "order_score", [amount, number], [score],
    [helper.make_tensor("two", TensorProto.FLOAT, [1], [2.0])])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=7)
check_model(model)
save(model, "order_score.onnx")
